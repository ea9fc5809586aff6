/*
 * Backs up one list's column definitions through the list column gate and DAO, as a child run by
 * SharePointListBackupHandler. init tags rows with the list id and turns on collecting all items.
 * The parent then reads the columns with getAllItems and clears them with removeAllItemsInstance.
 * Thread limits come from the column settings of the property holder.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointListColumnBackupHandler extends AbstractSharePointListDataBackupHandler<ColumnDefinition, SharePointColumnDefinition, SharePointListColumnRow> {
    /**
     * Handed to the base class through getCheckSumIndexes; position 18 is left out of the
     * sequence.
     */
    private static final int[] SHARE_POINT_LIST_COLUMN_CHECKSUM_INDEXES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 19, 20, 21, 22, 23};

    @Override
    protected SharePointDataGate<ColumnDefinition, SharePointColumnDefinition> getSharePointListDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListColumnGate();
    }

    @Override
    protected IncrementalBackupDao<SharePointListColumnRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListColumnDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_COLUMN_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListColumnRow> getRowClass() {
        return SharePointListColumnRow.class;
    }

    /**
     * Must run before handleChild. Along with the site and list ids, it registers ExternalListId
     * as a master id. turnOnAllItemsGetting is needed because the parent reads the results through
     * getAllItems.
     */
    @Override
    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String siteId, String listId) {
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId, listId);
        addMasterExternalId("ExternalListId", listId);
        turnOnAllItemsGetting();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListColumnBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListColumnCountToBeParalleled();
    }

    @Override
    protected void setRowFields(SharePointListColumnRow row) {
        super.setRowFields(row);
        // Ties every saved column row to the current recovery point.
        row.setPointId(pointRow.getId());
    }

}
