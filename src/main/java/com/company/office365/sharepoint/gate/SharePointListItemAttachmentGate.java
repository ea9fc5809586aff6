/*
 * Specialises the list item extra-data contract for attachments: each generic method forwards to
 * an attachment-specific abstract method with the same ids. Adding is the one step with work of
 * its own: the attachment row and PointRow are turned into a local File through the session
 * factory, its DAO factory and the file DAO, and only that File reaches addListItemAttachment. The
 * gate also holds a SharePoint session factory, is cacheable, and exposes a pair of strings as the
 * current access token for a site.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.dao.model.PointRow;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The session factory holder is what gives readListItemAttachmentContent its file DAO, so
 * getSessionFactory has to return a factory before any add is made.
 */
public interface SharePointListItemAttachmentGate extends
        SessionFactoryHolder<SharePointSessionFactory<?, ?>>, CacheableGate,
        SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> {

    /**
     * Pure adapter, so callers of the generic interface read attachment descriptors for the same
     * site URL, list display name and item id.
     */
    @Override
    default Set<SharePointListItemAttachmentDescriptor> getListItemAdditionalDataDescriptors(String siteWebUrl,
                                                                                             String listDisplayName,
                                                                                             String listItemId) {
        return getListItemAttachmentDescriptors(siteWebUrl, listDisplayName, listItemId);
    }

    Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors(String siteWebUrl,
                                                                                 String listDisplayName,
                                                                                 String listItemId);

    @Override
    default void delListItemAdditionalData(String siteWebUrl,
                                           String listDisplayName,
                                           String listItemId,
                                           String listItemAdditionalDataId) {
        // The generic additional-data id is passed on as the attachment id.
        delListItemAttachment(siteWebUrl, listDisplayName, listItemId, listItemAdditionalDataId);
    }

    void delListItemAttachment(String siteWebUrl,
                               String listDisplayName,
                               String listItemId,
                               String listItemAttachmentId);

    @Override
    default void addListItemAdditionalData(String siteWebUrl,
                                           String listDisplayName,
                                           String listItemId,
                                           String listItemAdditionalDataId,
                                           PointRow pointRow,
                                           SharePointListItemAttachmentRow additionalDataRow) {
        // The file is read before addListItemAttachment is called, so a failure in the file lookup
        // stops the add before the attachment call runs; the id is passed through unchanged.
        addListItemAttachment(siteWebUrl, listDisplayName, listItemId, listItemAdditionalDataId,
                readListItemAttachmentContent(additionalDataRow, pointRow));
    }

    void addListItemAttachment(String siteWebUrl,
                               String listDisplayName,
                               String listItemId,
                               String listItemAttachmentId,
                               File attachmentFile);

    /**
     * A session factory holding a DAO factory that is not a SharePointDaoFactory throws
     * ClassCastException here. The file is looked up under the list item attachment blob prefix.
     */
    default File readListItemAttachmentContent(Row row, PointRow pointRow) {
        // Each step of the chain is dereferenced in turn, so a null session factory, DAO factory
        // or file DAO ends the read with a NullPointerException; the row is typed as a plain Row,
        // so any Row subtype is accepted.
        return getSessionFactory()
                .getDaoFactory()
                .getFileDao()
                .getFile(row, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
    }

    /**
     * Returns two strings for the given site web URL; which element holds what is fixed by the
     * implementation.
     */
    Pair<String, String> getCurrentAccessToken(String siteWebUrl);

}
