/*
 * Specialises the list item extra-data contract for comments: the three generic methods forward to
 * comment-specific abstract methods with the same ids. Unlike the attachment gate, adding needs no
 * file lookup: the comment row's type and text are read and passed as plain strings, and the
 * PointRow is not passed on. The gate also holds a SharePoint session factory and is cacheable.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.dao.model.PointRow;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;

import java.util.Set;

public interface SharePointListItemCommentGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>>,
        CacheableGate,
        SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    default Set<SharePointListItemCommentDescriptor> getListItemAdditionalDataDescriptors(String siteWebUrl, String listDisplayName, String listItemId) {
        // Pure adapter, so generic callers get comment descriptors for the given site URL, list
        // display name and item id.
        return getListItemCommentDescriptors(siteWebUrl, listDisplayName, listItemId);
    }

    Set<SharePointListItemCommentDescriptor> getListItemCommentDescriptors(String siteWebUrl,
                                                                           String listDisplayName,
                                                                           String listItemId);

    @Override
    default void delListItemAdditionalData(String siteWebUrl, String listDisplayName, String listItemId, String listItemAdditionalDataId) {
        // Deletes the comment whose id is the generic additional-data id.
        delListItemComment(siteWebUrl, listDisplayName, listItemId, listItemAdditionalDataId);
    }

    void delListItemComment(String siteWebUrl,
                            String listDisplayName,
                            String listItemId,
                            String listItemCommentId);

    @Override
    default void addListItemAdditionalData(String siteWebUrl,
                                           String listDisplayName,
                                           String listItemId,
                                           String listItemAdditionalDataId,
                                           PointRow pointRow,
                                           SharePointListItemCommentRow additionalDataRow) {
        // Only type and text leave the row; pointRow is not forwarded. A null additionalDataRow
        // throws NullPointerException before addListItemComment runs.
        addListItemComment(siteWebUrl, listDisplayName, listItemId, listItemAdditionalDataId,
                additionalDataRow.getType(), additionalDataRow.getText());
    }

    /**
     * Receives the comment content as separate type and text strings, with the caller's
     * additional-data id as the comment id.
     */
    void addListItemComment(String siteWebUrl,
                            String listDisplayName,
                            String listItemId,
                            String listItemCommentId,
                            String type,
                            String text);

}
