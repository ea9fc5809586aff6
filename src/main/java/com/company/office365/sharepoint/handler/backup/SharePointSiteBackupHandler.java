/*
 * Runs the incremental backup of SharePoint sites under a top-level site, limited to a given set
 * of site ids. Each fetched site is enriched with details from the site info API. Rows get their
 * size and point id, and after each batch they are linked to their parent rows and counted. For
 * each active site, child handlers back up its document library drives, then its lists, then its
 * users, and for sites with no parent id, its groups. Before items are processed, a file content
 * handler starts asynchronously and drains the attachment queue that the list handler fills. After
 * processing, this handler waits for that consumer to finish.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointApiSiteGate;
import com.company.office365.sharepoint.gate.impl.SharePointSiteGateImpl;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.backup.data.BackupSiteDocumentLibraryDrivesResult;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.SharePointApiSiteInfoParser;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteBackupHandler extends AbstractIncrementalListBackupHandler
        <SharePointSite, SharePointSiteRow, SharePointSessionFactory<?, ?>> {

    /**
     * These are the column indexes handed to the base class through getCheckSumIndexes for
     * building row checksums.
     */
    private static final int[] SHARE_POINT_SITE_CHECKSUM_INDEXES = new int[]{1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * One queue per handler instance is shared by the list handler, which adds to it, and the file
     * content handler, which drains it. It is cleared each time preProcessItems runs.
     */
    private final BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue = new LinkedBlockingQueue<>();

    @Autowired
    private SharePointPropertyHolder sharePointPropertyHolder;
    @Autowired
    private SharePointListBackupHandler sharePointListBackupHandler;
    @Autowired
    private SharePointSiteDriveBackupHandler sharePointSiteDriveBackupHandler;
    @Autowired
    private SharePointSiteUsersBackupHandler spSiteUsersBackupHandler;
    @Autowired
    private SharePointSiteGroupsBackupHandler spSiteGroupsBackupHandler;
    @Autowired
    private SharePointListItemFileContentBackupHandler sharePointListItemFileContentBackupHandler;

    private String topLevelSiteId;
    private Set<String> siteIdSet;
    /**
     * Site sizes keyed by site id; this may be null, and then every row's size is null.
     */
    private Map<String, Long> siteSizes;
    private Map<String, Long> listSizes;
    /**
     * Stays null until init, which creates a fresh CopyOnWriteArrayList on each call so drive rows
     * from several sites can be appended concurrently.
     */
    private List<DriveRow> driveRows;

    /**
     * Holds the asynchronous file content run started in preProcessItems; finalizeProcessItems
     * waits on it.
     */
    private Future<?> listItemFileContentBackupResult;

    /**
     * Overridden only so that Spring injects the SharePoint-specific error handler, chosen by
     * qualifier, into the base class.
     */
    @Override
    @Autowired
    @Qualifier("sharePointErrorHandlerImpl")
    protected void setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    public List<DriveRow> getDriveRows() {
        return driveRows;
    }

    /**
     * After the base class handles a batch, rows are linked to their parents and the session
     * counters are updated. For example, a batch of 5 sites with 2 marked to save adds 5 to the
     * processed count and 2 to the saved count.
     */
    @Override
    protected void itemAndRowListAction(List<ItemAndRow> itemAndRows) {
        super.itemAndRowListAction(itemAndRows);
        setRowParentIds(itemAndRows);

        getSessionFactory().getDetailedSites().getProcessedCount().addAndGet(
                itemAndRows.size()
        );
        getSessionFactory().getDetailedSites().getSavedCount().addAndGet(
                itemAndRows.stream()
                        .filter(ItemAndRow::isNeedToSave)
                        .count()
        );
    }

    /**
     * Each row is compared with every row in the same batch: a row whose external parent id equals
     * another row's external id gets that row's internal id as its parent id. If site A has
     * external id "a" and internal id "1", and site B has external parent "a", B's parent id
     * becomes "1". Parents in other batches are not linked here.
     */
    private void setRowParentIds(List<ItemAndRow> itemAndRows) {
        itemAndRows.forEach(ir -> {
            SharePointSiteRow row = ir.getRow();
            itemAndRows.stream()
                    .filter(n -> {
                        String externalParentId = n.getRow().getExternalParentId();
                        return Objects.nonNull(externalParentId)
                                && (externalParentId.equals(row.getGenericColumnValue(IndexDefinition.EXTERNAL_ID)));
                    })
                    .forEach(c -> c.getRow().setParentId(
                            (String) row.getGenericColumnValue(IndexDefinition.INTERNAL_ID))
                    );
        });
    }

    @Override
    protected IncrementalBackupDao<SharePointSiteRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointSiteDao();
    }

    @Override
    protected ItemGate<SharePointSite> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointSiteGate();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getSiteBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinSiteCountToBeParalleled();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_SITE_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointSiteRow> getRowClass() {
        return SharePointSiteRow.class;
    }

    /**
     * This timeout is read in the unit returned by getTimeUnit, which is milliseconds.
     */
    @Override
    protected long getTimeout() {
        return sharePointPropertyHolder.getBlockingQueueTimeout();
    }

    @Override
    protected TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return sharePointPropertyHolder.getBeforeItemProcessNewThreadStartSleepTimeout();
    }

    /**
     * A site's level in the row tree is its tree depth as reported by the site item.
     */
    @Override
    protected int getRowLevel(ItemAndRow itemAndRow) {
        return itemAndRow.getItem().getTreeDepth();
    }

    @Override
    protected void postBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, ItemAndRow itemAndRow) {
        super.postBackupItemData(sessionFactory, pointRow, itemAndRow);

        SharePointSite sharePointSite = itemAndRow.getItem();

        // Inactive sites get no drive, list, user or permission backup.
        if (sharePointSite.isActive()) {
            // Drives are backed up first because the list backup needs the set of external drive
            // ids for this site.
            BackupSiteDocumentLibraryDrivesResult backupSiteDocumentLibraryDrivesResult =
                    backupSiteDocumentLibraryDriveIds(sessionFactory, pointRow, sharePointSite);
            backupSiteLists(sessionFactory, pointRow, sharePointSite, backupSiteDocumentLibraryDrivesResult.getDriveIds());

            backupSiteUsers(sessionFactory, pointRow, itemAndRow.getRow());
            if (Objects.isNull(itemAndRow.getRow().getParentId())) { //Only for top-level sites
                backupSitePermissions(sessionFactory, pointRow, itemAndRow.getRow());
            }
        }
    }

    /**
     * This runs the drive child handler and appends its rows to the shared driveRows. It builds
     * the set of external drive ids from them and then clears the child handler's rows. The clear
     * must come after the set is built, and it keeps one site's drives out of the next site's
     * result.
     */
    private BackupSiteDocumentLibraryDrivesResult backupSiteDocumentLibraryDriveIds(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSite sharePointSite) {
        sharePointSiteDriveBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, sharePointSite);
        handleChild(sharePointSiteDriveBackupHandler);
        final List<DriveRow> siteDriveRows = sharePointSiteDriveBackupHandler.getDriveRows();
        driveRows.addAll(siteDriveRows);
        final BackupSiteDocumentLibraryDrivesResult backupSiteDocumentLibraryDrivesResult = new BackupSiteDocumentLibraryDrivesResult(
                siteDriveRows.stream().map(DriveRow::getExternalId).collect(Collectors.toSet())
        );
        sharePointSiteDriveBackupHandler.removeDriveRows();
        return backupSiteDocumentLibraryDrivesResult;
    }

    private void backupSiteUsers(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        spSiteUsersBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, sharePointSiteRow);
        handleChild(spSiteUsersBackupHandler);
    }

    /**
     * Unlike the other child handlers, the groups handler is initialised without the parent backup
     * handler.
     */
    private void backupSitePermissions(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        spSiteGroupsBackupHandler.init(sessionFactory, pointRow, sharePointSiteRow);
        handleChild(spSiteGroupsBackupHandler);
    }

    /**
     * The list handler receives the list sizes and the shared attachment queue, so attachments it
     * finds reach the concurrent file content consumer.
     */
    private void backupSiteLists(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSite sharePointSite, Set<String> siteDriveIds) {
        sharePointListBackupHandler.init(
                getParentBackupHandler(), sessionFactory, pointRow, sharePointSite, listSizes, attachmentDescriptionQueue, siteDriveIds
        );
        handleChild(sharePointListBackupHandler);
    }

    @Override
    protected void itemAndRowAction(PointRow pointRow, SharePointSite sharePointSite, SharePointSiteRow sharePointSiteRow) {
        super.itemAndRowAction(pointRow, sharePointSite, sharePointSiteRow);
        // A null size is stored when the size map is absent or has no entry for this site id.
        sharePointSiteRow.setSize(getSiteSize(sharePointSite));
    }

    private Long getSiteSize(SharePointSite sharePointSite) {
        return Objects.nonNull(siteSizes) ? siteSizes.get(sharePointSite.id) : null;
    }

    public void init(
            AbstractBackupHandler<?, ?, ?> parentBackupHandler,
            SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            String topLevelSiteId,
            Set<String> siteIdSet, Map<String, Long> siteSizes,
            Map<String, Long> listSizes) {
        super.init(parentBackupHandler, sessionFactory, pointRow);
        this.topLevelSiteId = topLevelSiteId;
        this.siteIdSet = siteIdSet;
        this.siteSizes = siteSizes;
        this.listSizes = listSizes;
        driveRows = new CopyOnWriteArrayList<>();
    }

    /**
     * The cast requires the gate returned by getItemGate to be a SharePointSiteGateImpl; otherwise
     * it fails with a ClassCastException.
     */
    @Override
    protected List<SharePointSite> obtainFirstItemsPart() {
        return getSharePointSiteAdditionalParams(
                ((SharePointSiteGateImpl) getItemGate()).getSharePointSites(topLevelSiteId, siteIdSet)
        );
    }

    private List<SharePointSite> getSharePointSiteAdditionalParams(List<SharePointSite> sharePointSites) {
        sharePointSites.forEach(this::addSharePointSiteAdditionalParams);
        return sharePointSites;
    }

    /**
     * Each site costs one extra call to the site info API. The raw response string is parsed into
     * the site object before the site is processed.
     */
    private void addSharePointSiteAdditionalParams(SharePointSite sharePointSite) {
        final SharePointApiSiteGate sharePointApiSiteGate = getSessionFactory().getGateFactory().getSharePointApiSiteGate();
        SharePointApiSiteInfoParser.setSharePointSiteInfoParams(
                sharePointSite,
                sharePointApiSiteGate.getSiteInfoAsString(sharePointSite.webUrl)
        );
    }

    /**
     * The queue is cleared before the consumer starts so entries left from an earlier run are not
     * stored again. The consumer is given this handler so it can poll isDataProcessRunning.
     */
    @Override
    protected void preProcessItems(String[] dataIds) {
        super.preProcessItems(dataIds);
        getSessionFactory().info("Start concurrent list item file content backup...");
        attachmentDescriptionQueue.clear();
        sharePointListItemFileContentBackupHandler.init(
                getSessionFactory(),
                pointRow,
                this,
                attachmentDescriptionQueue
        );
        // The consumer runs on another thread while sites are processed, so attachment downloads
        // overlap with list backup.
        listItemFileContentBackupResult = SessionUtil.async(
                () -> handleChild(sharePointListItemFileContentBackupHandler));
    }

    /**
     * The wait comes after the base finalization, so the consumer can see that processing has
     * stopped, drain what remains in the queue and exit before this method returns.
     */
    @Override
    protected void finalizeProcessItems() {
        super.finalizeProcessItems();
        getSessionFactory().info("Waiting for concurrent list item file content backup finishing...");
        ThreadUtils.waitCompleteFuture(listItemFileContentBackupResult);
        getSessionFactory().info("Concurrent list item file content backup finished");
    }

    @Override
    protected void setRowFields(SharePointSiteRow row) {
        super.setRowFields(row);
        row.setPointId(pointRow.getId());
    }
}
