/*
 * Backs up one list's content types through the content type gate and DAO, as the last child that
 * SharePointListBackupHandler runs for a list. Unlike the column handler, it does not collect
 * items for the parent. It only tags rows with the list id and the current point.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.microsoft.graph.models.extensions.ContentType;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointListContentTypeBackupHandler extends
        AbstractSharePointListDataBackupHandler<ContentType, SharePointListContentType, SharePointListContentTypeRow> {
    /**
     * Handed to the base class through getCheckSumIndexes; position 2 is left out of the sequence.
     */
    private static final int[] SHARE_POINT_LIST_CONTENT_TYPE_CHECKSUM_INDEXES = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    @Override
    protected SharePointDataGate<ContentType, SharePointListContentType> getSharePointListDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListContentTypeGate();
    }

    @Override
    protected IncrementalBackupDao<SharePointListContentTypeRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListContentTypeDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_CONTENT_TYPE_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListContentTypeRow> getRowClass() {
        return SharePointListContentTypeRow.class;
    }

    /**
     * Must run before handleChild; it registers the list id as the ExternalListId master id on top
     * of the base setup.
     */
    @Override
    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?,?> sessionFactory, PointRow pointRow, String siteId, String listId) {
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId, listId);
        addMasterExternalId("ExternalListId", listId);
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListContentTypeBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListContentTypeCountToBeParalleled();
    }

    @Override
    protected void setRowFields(SharePointListContentTypeRow row) {
        super.setRowFields(row);
        // Ties every saved content type row to the current recovery point.
        row.setPointId(pointRow.getId());
    }
}
