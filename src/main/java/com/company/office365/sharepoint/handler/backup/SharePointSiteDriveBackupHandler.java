/*
 * Backs up the document-library drives of one SharePoint site. For each site drive item, a child
 * handler obtains the drive row, the row is tagged as a site drive and a drive backup child
 * handler is run on it. The drive row is then added to a per-thread list and its id is stored on
 * the item. init must run first on the calling thread, because it sets the per-thread site used to
 * fetch the first item page and creates the list that getDriveRows later returns. Thread limits
 * for parallel runs come from the SharePoint property holder.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.handler.Handler;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.microsoft.graph.models.extensions.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteDriveBackupHandler extends AbstractSharePointListBackupHandler<SharePointSiteDrive, SharePointSiteDriveRow> {

    /**
     * Per-thread site set by init; obtainFirstItemsPart reads its id, so a thread that never
     * called init gets null here and fails there.
     */
    private final ThreadLocal<Site> site = new ThreadLocal<>();

    /**
     * Per-thread collection of every drive row backed up through backupOneDriveDrive since the
     * last init on that thread.
     */
    private final ThreadLocal<List<DriveRow>> driveRows = new ThreadLocal<>();

    public List<DriveRow> getDriveRows() {
        return driveRows.get();
    }

    public void removeDriveRows() {
        driveRows.remove();
    }

    @Override
    protected Dao<SharePointSiteDriveRow> getDao() {
        return getSessionFactory().getDaoFactory().getSharePointSiteDriveDao();
    }

    @Override
    protected ItemGate<SharePointSiteDrive> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointSiteDriveGate();
    }

    @Override
    protected void removeThreadLocalData() {
        super.removeThreadLocalData();
        // Only the site is cleared here; driveRows stays until removeDriveRows is called, so
        // collected rows remain readable afterwards.
        site.remove();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getSiteDriveBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinSiteDriveCountToBeParalleled();
    }

    @Override
    protected List<SharePointSiteDrive> obtainFirstItemsPart() {
        // The site id is the only argument to the gate's first page request.
        return getSessionFactory().getGateFactory()
                .getSharePointSiteDriveGate().getFirstItemPart(new String[]{site.get().id});
    }

    @Override
    protected Class<SharePointSiteDriveRow> getRowClass() {
        return SharePointSiteDriveRow.class;
    }

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, SharePointSite sharePointSite) {
        super.init(parentBackupHandler, sessionFactory, pointRow);
        site.set(sharePointSite.getSite());
        // Each init starts an empty list, discarding rows collected by an earlier init on the same
        // thread.
        driveRows.set(new ArrayList<>());
    }

    @Override
    protected SharePointSiteDrive preBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSiteDrive sharePointSiteDrive) {
        // A null item is returned unchanged, and no drive is backed up for it.
        if (Objects.nonNull(sharePointSiteDrive)) {
            sharePointSiteDrive.setRowDriveId(backupDriveData(pointRow, sharePointSiteDrive.getDriveId()));
        }
        return sharePointSiteDrive;
    }

    private String backupDriveData(PointRow pointRow, String driveId) {
        return backupOneDriveDriveData(pointRow, driveId);
    }

    private String backupOneDriveDriveData(PointRow pointRow, String driveId) {
            return backupOneDriveDrive(pointRow, driveId);
    }

    /**
     * Synchronized on the handler instance, so drive backups started through this handler run one
     * at a time.
     */
    synchronized private String backupOneDriveDrive(PointRow pointRow, String driveId) {
        final DriveRow driveRow = (DriveRow) handleChild((Handler) new ObtainDriveHandler(driveId, false));
        // The relationship is set before the row is passed to DriveBackupHandler, so the backup
        // sees it as a site drive.
        driveRow.setRelationship(DriveRelationship.SITE);
        handleChild((Handler) new DriveBackupHandler(pointRow, driveRow));
        driveRows.get().add(driveRow);
        // This id becomes the item's row drive id in preBackupItemData.
        return driveRow.getId();
    }

    @Override
    protected void setRowFields(SharePointSiteDriveRow row) {
        // Ties each site drive row to the backup point given to init.
        row.setPointId(pointRow.getId());
    }

}
