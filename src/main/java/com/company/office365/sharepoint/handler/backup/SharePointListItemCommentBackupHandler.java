/*
 * Backs up the comments attached to one SharePoint list item. It does this by giving the generic
 * additional-data backup base class the comment-specific pieces: the gate that fetches comments,
 * the labels "comment" and "text" for the data and its value, and how one descriptor becomes a
 * stored row. Each fetched comment is saved as a new row tied to the internal list item id and to
 * the current point row. Parallelism limits come from comment-specific settings in the property
 * holder.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemCommentBackupHandler extends AbstractSharePointListItemAdditionalDataBackupHandler
        <SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    protected String getListItemAdditionalDataName() {
        return "comment";
    }

    @Override
    protected String getListItemAdditionalDataValueName() {
        return "text";
    }

    @Override
    protected String getListItemAdditionalDataValue(SharePointListItemCommentDescriptor listItemAdditionalDataDescriptor) {
        return listItemAdditionalDataDescriptor.getText();
    }

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> getSharePointListItemAdditionalDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListItemCommentGate();
    }

    @Override
    protected void saveListItemAdditionalData(String siteWebUrl, String listDisplayName, String listItemId, String internalListItemId,
                                              SharePointListItemCommentDescriptor listItemAdditionalDataDescriptor) {
        // The row is linked through internalListItemId, the stored item's key, not through the
        // external listItemId; the site URL and list name are not needed to build the row.
        saveListItemComment(
                internalListItemId,
                listItemAdditionalDataDescriptor.getId(),
                listItemAdditionalDataDescriptor.getType(),
                listItemAdditionalDataDescriptor.getText(),
                listItemAdditionalDataDescriptor.getFullData()
        );
    }

    /**
     * The listItemId parameter receives the internal list item id passed in by
     * saveListItemAdditionalData.
     */
    private void saveListItemComment(String listItemId, String id, String type, String text, String fullData) {
        final SharePointListItemCommentRow commentRow = new SharePointListItemCommentRow();
        // The row gets its own generated key from the session before any field is set, so each
        // comment is saved as a distinct new row.
        commentRow.generateId(getSessionFactory());
        commentRow.setListItemId(listItemId);
        commentRow.setListItemCommentUniqueId(id);
        commentRow.setType(type);
        commentRow.setText(text);
        commentRow.setFullData(fullData);
        // pointRow is inherited state set when the handler is initialised, so this method works
        // only after init has run.
        commentRow.setPointId(pointRow.getId());

        getSessionFactory().getDaoFactory().getSharePointListItemCommentDao().save(commentRow);
    }

    /**
     * The base class reads this setting to decide when a batch of comments is large enough to
     * process in parallel.
     */
    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListItemCommentCountToBeParalleled();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListItemCommentBackupMaxThreadCount();
    }
}
