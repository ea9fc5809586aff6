/*
 * Supplies the attachment-specific pieces to the generic list item additional-data recovery base.
 * It names the data "attachment", uses the attachment name as both its identifier and its value,
 * reads backed-up attachment rows for a list item through the attachment DAO, and writes through
 * the session's attachment gate.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class SharePointListItemAttachmentRecoveryHandler
        extends AbstractSharePointListItemAdditionalDataRecoveryHandler
        <SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> {

    @Override
    protected String getListItemAdditionalDataName() {
        return "attachment";
    }

    @Override
    protected String getListItemAdditionalDataIdName() {
        // Both the id and the value field are "name", so an attachment is matched and restored by
        // its file name alone.
        return "name";
    }

    @Override
    protected String getListItemAdditionalDataValueName() {
        return "name";
    }

    @Override
    protected String getListItemAdditionalDataValue(SharePointListItemAttachmentRow additionalDataRow) {
        return additionalDataRow.getName();
    }

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor,
            SharePointListItemAttachmentRow> getSharePointListItemAdditionalDataGate() {
        // Taken from the session's gate factory on each call, so it follows the current session.
        return getSessionFactory().getGateFactory().getSharePointListItemAttachmentGate();
    }

    @Override
    protected String getListItemAdditionalDataId(SharePointListItemAttachmentRow additionalDataRow) {
        // Same value as getListItemAdditionalDataValue, consistent with the shared "name" field.
        return additionalDataRow.getName();
    }

    @Override
    protected List<SharePointListItemAttachmentRow> getListItemAdditionalDataRows(PointRow pointRow, String listItemId) {
        // Rows are limited to the given backup point and list item id.
        return getSessionFactory().getDaoFactory().getSharePointListItemAttachmentDao()
                .getListItemAttachmentRows(pointRow, listItemId);
    }
}
