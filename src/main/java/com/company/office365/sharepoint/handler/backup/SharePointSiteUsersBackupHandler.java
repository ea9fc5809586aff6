/*
 * Incremental backup of a SharePoint site's users. init points the session's shared site-user gate
 * at the site row before any listing. Each row's checksum is built from a fixed set of column
 * indexes. During the incremental step, each new row is looked up among the existing rows by
 * checksum. When no checksum matches but an existing row has the same external id, the new row is
 * marked MODIFY, and other rows keep the status they already had.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.product.row.IndexDefinition;

import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteUsersBackupHandler extends
        AbstractSharePointIncrementalListBackupHandler<SharePointSiteUser, SharePointSiteUserRow> {

    /**
     * Column indexes of the user row that feed the checksum compared during the incremental step.
     * Changing the set changes every new checksum, so stored rows would stop matching by checksum.
     */
    private static final int[] SHARE_POINT_SITE_USER_CHECKSUM_INDEXES = {
            3, 4, 6, 8, 9, 11, 13, 14
    };

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        super.init(parentBackupHandler, sessionFactory, pointRow);
        // The gate comes from the session factory and its parent is changed in place, so this must
        // happen before the gate lists users.
        getSessionFactory().getGateFactory()
                .getSharePointSiteUserGate().setParent(sharePointSiteRow);
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_SITE_USER_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointSiteUserRow> getRowClass() {
        return SharePointSiteUserRow.class;
    }

    @Override
    protected IncrementalBackupDao<SharePointSiteUserRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointSiteUserDao();
    }

    @Override
    protected ItemGate<SharePointSiteUser> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointSiteUserGate();
    }

    @Override
    protected void setRowFields(SharePointSiteUserRow row) {
        super.setRowFields(row);
        // The base fields are set first, and the point id is then set to the point given to init.
        row.setPointId(pointRow.getId());
    }

    @Override
    protected void incrementalBackupActionForItemAndRows(List<ItemAndRow> itemAndRows, List<SharePointSiteUserRow> existingRows) {
        itemAndRows.forEach(itemAndRow -> {
            String checksum = (String) itemAndRow.getRow().getGenericColumnValue(IndexDefinition.CHECKSUM);
            // Objects.equals lets rows that both lack a checksum match each other, and only the
            // first match is used.
            SharePointSiteUserRow existingRow = existingRows.stream()
                    .filter(r -> Objects.equals(r.getGenericColumnValue(IndexDefinition.CHECKSUM), checksum))
                    .findFirst().orElse(null);

            if (Objects.isNull(existingRow)) {
                final SharePointSiteUserRow row = itemAndRow.getRow();
                final String externalId = (String) row.getGenericColumnValue(IndexDefinition.EXTERNAL_ID);
                // For example, if a user's profile changed, its checksum no longer matches but its
                // external id still does, so it is marked MODIFY. A user with neither match is
                // left unchanged here.
                if (existingRows.stream()
                        .anyMatch(r -> Objects.equals(r.getGenericColumnValue(IndexDefinition.EXTERNAL_ID), externalId))) {
                    row.setColumnValue(IndexDefinition.STATUS, Status.MODIFY);
                }
            }
        });
    }

}
