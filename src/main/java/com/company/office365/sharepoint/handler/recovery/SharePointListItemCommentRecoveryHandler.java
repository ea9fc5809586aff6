/*
 * Supplies comment-specific pieces to the generic list item additional-data recovery base. A
 * comment is labelled "comment", identified by its unique comment id under the field name "id",
 * and carries its text under "text". Backed-up rows come from the comment DAO for one list item,
 * and restored comments go through the session's comment gate.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class SharePointListItemCommentRecoveryHandler
        extends AbstractSharePointListItemAdditionalDataRecoveryHandler
        <SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    protected String getListItemAdditionalDataName() {
        return "comment";
    }

    @Override
    protected String getListItemAdditionalDataIdName() {
        // The field name is "id", but the value supplied for it is the comment's unique id, not a
        // row id.
        return "id";
    }

    @Override
    protected String getListItemAdditionalDataValueName() {
        // The restored value is the comment text, so id and value differ here, unlike attachments.
        return "text";
    }

    @Override
    protected String getListItemAdditionalDataValue(SharePointListItemCommentRow additionalDataRow) {
        return additionalDataRow.getText();
    }

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor,
            SharePointListItemCommentRow> getSharePointListItemAdditionalDataGate() {
        // Taken from the session's gate factory on each call.
        return getSessionFactory().getGateFactory().getSharePointListItemCommentGate();
    }

    @Override
    protected String getListItemAdditionalDataId(SharePointListItemCommentRow additionalDataRow) {
        return additionalDataRow.getListItemCommentUniqueId();
    }

    @Override
    protected List<SharePointListItemCommentRow> getListItemAdditionalDataRows(PointRow pointRow, String listItemId) {
        // Rows are limited to the given backup point and list item id.
        return getSessionFactory().getDaoFactory().getSharePointListItemCommentDao()
                .getListItemCommentRows(pointRow, listItemId);
    }
}
