/*
 * Backs up the SharePoint lists of one site as incremental rows, then runs child handlers for each
 * list's columns, items and content types, in that order. init must be called first. It stores the
 * site id, web URL and drive ids in thread-local fields, which removeThreadLocalData clears; the
 * list-size map and the attachment queue are plain fields. Before a list is handled, its drive id
 * is dropped if it is not one of the site's drives. Afterwards, its field definitions are saved
 * anew, reloaded from the stored backup or fetched without saving, depending on whether the list
 * changed and on the repository kind.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.Version;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointListBackupHandler extends AbstractSharePointIncrementalListBackupHandler<SharePointList, SharePointListRow> implements SharePointHandler<Void> {
    /**
     * Formatted with the point id first and the list row id second, as processListFields passes
     * them.
     */
    private static final String MSG_RE_BACKUP_FIELD_DATA = "It was impossible to get field data from backup (recovery point: \"%s\", list id: \"%s\"). " +
            "Field data will be re-backed up";
    /**
     * Handed to the base class through getCheckSumIndexes.
     */
    private static final int[] SHARE_POINT_LIST_CHECKSUM_INDEXES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * Being thread-local, these values are seen only by the thread that called init. listSizes and
     * attachmentDescriptionQueue are ordinary fields that the latest init overwrites for every
     * thread.
     */
    private final ThreadLocal<String> siteId = new ThreadLocal<>();
    private final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();

    /**
     * When this is null, clarifyDriveId keeps every list's drive id as it is.
     */
    private final ThreadLocal<Set<String>> siteDriveIds = new ThreadLocal<>();

    /**
     * Each child handler is initialised again for every list right before handleChild runs it, so
     * it carries one list's state at a time.
     */
    private SharePointListContentTypeBackupHandler sharePointListContentTypeBackupHandler;
    private SharePointListColumnBackupHandler sharePointListColumnBackupHandler;
    private SharePointListItemBackupHandler sharePointListItemBackupHandler;

    /**
     * Map from list id to size, read by getListSize. A null map or a list id missing from it gives
     * the row a null size.
     */
    private Map<String, Long> listSizes;
    /**
     * Not used here; it is forwarded to the item handler of every list.
     */
    private BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue;

    @Autowired
    public void setSharePointListContentTypeBackupHandler(SharePointListContentTypeBackupHandler sharePointListContentTypeBackupHandler) {
        this.sharePointListContentTypeBackupHandler = sharePointListContentTypeBackupHandler;
    }

    @Autowired
    public void setSharePointListColumnBackupHandler(SharePointListColumnBackupHandler sharePointListColumnBackupHandler) {
        this.sharePointListColumnBackupHandler = sharePointListColumnBackupHandler;
    }

    @Autowired
    public void setSharePointListItemBackupHandler(SharePointListItemBackupHandler sharePointListItemBackupHandler) {
        this.sharePointListItemBackupHandler = sharePointListItemBackupHandler;
    }

    /**
     * Must run before any backup work. The site id goes to the base init and is also registered as
     * the ExternalSiteId master id. Passing null for siteDriveIds turns off the drive-id check in
     * clarifyDriveId.
     */
    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?,?> sessionFactory, PointRow pointRow,
                     SharePointSite sharePointSite, Map<String, Long> listSizes,
                     BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue, Set<String> siteDriveIds) {
        String siteId = sharePointSite.id;
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId);
        this.siteId.set(siteId);
        siteWebUrl.set(sharePointSite.webUrl);
        this.listSizes = listSizes;
        addMasterExternalId("ExternalSiteId", siteId);
        this.attachmentDescriptionQueue = attachmentDescriptionQueue;
        this.siteDriveIds.set(siteDriveIds);
    }

    @Override
    protected IncrementalBackupDao<SharePointListRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListDao();
    }

    @Override
    protected ItemGate<SharePointList> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointListGate();
    }

    /**
     * Clears the site values after the base class clears its own. A thread reused for another site
     * would otherwise keep the old id, URL and drive ids until init sets them again.
     */
    @Override
    protected void removeThreadLocalData() {
        super.removeThreadLocalData();
        siteId.remove();
        siteWebUrl.remove();
        siteDriveIds.remove();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListCountToBeParalleled();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListRow> getRowClass() {
        return SharePointListRow.class;
    }

    /**
     * Reads the thread-local site id, so this must run on a thread where init was called;
     * otherwise the row gets a null site id.
     */
    @Override
    protected void setMasterExternalIds(SharePointListRow row) {
        super.setMasterExternalIds(row);
        row.setExternalSiteId(siteId.get());
    }

    /**
     * The base result always passes through clarifyDriveId before the list is backed up.
     */
    @Override
    protected SharePointList preBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointList sharePointList) {
        return clarifyDriveId(super.preBackupItemData(sessionFactory, pointRow, sharePointList));
    }

    /*
    * Clears the drive id of a list when it is not one of the site's drive ids.
    * */
    private SharePointList clarifyDriveId(SharePointList sharePointList) {
        String driveId = sharePointList.getDriveId();
        if (Objects.nonNull(driveId)) {
            Set<String> siteDriveIds = this.siteDriveIds.get();
            // Example: with site drives {a, b}, a list whose drive is c gets a null drive id,
            // while drive a is kept. A list with no drive id is never touched.
            if (Objects.nonNull(siteDriveIds) && siteDriveIds.stream().noneMatch(di -> di.equals(driveId))) {
                sharePointList.setDriveId(null);
            }
        }
        return sharePointList;
    }

    /**
     * Columns are backed up first because their definitions are handed to the item handler;
     * content types come last. The site web URL is read from the item, where
     * prePostBackupItemsAction put it.
     */
    @Override
    protected void postBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, ItemAndRow itemAndRow) {
        super.postBackupItemData(sessionFactory, pointRow, itemAndRow);
        SharePointListRow sharePointListRow = itemAndRow.getRow();
        String externalSiteId = sharePointListRow.getExternalSiteId();
        String siteWebUrl = itemAndRow.getItem().getSiteWebUrl();
        String externalListId = sharePointListRow.getExternalId();
        List<SharePointColumnDefinition> columnDefinitions = backupListColumns(sessionFactory, pointRow, externalSiteId, externalListId);
        processListItems(sessionFactory, pointRow, siteWebUrl, itemAndRow, columnDefinitions);
        backupListContentTypes(sessionFactory, pointRow, externalSiteId, externalListId);
    }

    /**
     * Picks how the list field definitions are obtained. A changed list is always fetched and
     * saved. An unchanged list on SaaS is loaded from the stored backup, and re-fetched with a
     * warning if that load gives null. On Stream, the blob is marked unchanged and the fields are
     * fetched live, except for old document-library backups. Any other repository throws.
     */
    private List<SPListField> processListFields(PointRow pointRow, String siteWebUrl, ItemAndRow itemAndRow) {
        if (itemAndRow.isNeedToSave()) {
            return backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            List<SPListField> spListFields = getListFields(pointRow, itemAndRow.getRow(), true);
            if (Objects.isNull(spListFields)) {
                getSessionFactory().warn(String.format(MSG_RE_BACKUP_FIELD_DATA, pointRow.getId(), itemAndRow.getRow().getId()));
                spListFields = backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
            }
            return spListFields;
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            // A document library whose parent point is old gets its fields saved again instead of
            // being marked unchanged.
            if (itemAndRow.getItem().isDocumentLibrary() && isOldBackup(pointRow)) {
                return backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
            } else {
                getSessionFactory().getPipeProvider().fileNotChanged(itemAndRow.getRow(), pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
                return getListFields(siteWebUrl, itemAndRow.getRow());
            }
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }
    }

    /**
     * A point counts as old only if it has a parent point (PointRow.PARENT_ID_INDEX is set) and
     * that parent's version is below 11.2.1.101300. Without a parent it is never old.
     */
    private boolean isOldBackup(PointRow pointRow) {
        if (pointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
            // The parent point is loaded with a filter row that carries only its id.
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            PointRow prevPointRow = this.getSessionFactory()
                    .getDaoFactory().getPointDao().get(pointFilter);
            Version version = Version.parse(prevPointRow.getVersion());
            return version.lessThen("11.2.1.101300");
        } else {
            return false;
        }
    }

    /**
     * Returns null and saves nothing when the API answer is null or empty. Otherwise it stores the
     * raw JSON as a UTF-8 blob, adds the stored size to both the total and processed counters, and
     * returns data.results of the parsed JSON.
     */
    private List<SPListField> backupListFields(PointRow pointRow, String siteWebUrl, SharePointListRow sharePointListRow) {
        List<SPListField> spListFields = null;
        String listFields = getSessionFactory().getGateFactory().getSharePointApiGate()
                .getListFields(siteWebUrl, sharePointListRow.getExternalId(), sharePointListRow.getName(), sharePointListRow.getDisplayName());
        if (StringUtils.notEmpty(listFields)) {
            long fileSize = getSessionFactory().getDaoFactory().getFileDao().save(listFields.getBytes(StandardCharsets.UTF_8), pointRow, sharePointListRow, BlobPrefix.OFFICE365_LIST_FIELDS);
            getSessionFactory().getTotalSize().addAndGet(fileSize);
            getSessionFactory().getProcessedSize().addAndGet(fileSize);
            SPListFieldListContainer data = null;
            try {
                data = new ObjectMapper().readValue(listFields, SPListFieldListContainer.class);
            } catch (JsonProcessingException e) {
                // If throwError returns instead of throwing, data stays null and the method
                // returns null after the blob has already been saved.
                throwError(e);
            }
            if (Objects.nonNull(data)) {
                spListFields = data.getData().getResults();
            }
        }
        return spListFields;
    }

    /**
     * Same fetch and parse as backupListFields but with nothing stored. Any exception during fetch
     * or parse yields null, which the Stream branch passes on to the item handler as it is.
     */
    private List<SPListField> getListFields(String siteWebUrl, SharePointListRow sharePointListRow) {
        List<SPListField> spListFields = null;
        try {
            String listFields = getSessionFactory().getGateFactory().getSharePointApiGate()
                    .getListFields(siteWebUrl, sharePointListRow.getExternalId(), sharePointListRow.getName(), sharePointListRow.getDisplayName());
            if (StringUtils.notEmpty(listFields)) {
                SPListFieldListContainer data = null;
                try {
                    data = new ObjectMapper().readValue(listFields, SPListFieldListContainer.class);
                } catch (JsonProcessingException e) {
                    throwError(e);
                }
                if (Objects.nonNull(data)) {
                    spListFields = data.getData().getResults();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return spListFields;
    }

    /**
     * processListFields runs while the init arguments are being evaluated, so the fields are
     * fetched or saved before the item handler is initialised and run.
     */
    private void processListItems(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String siteWebUrl,
                                  ItemAndRow itemAndRow, List<SharePointColumnDefinition> columnDefinitions) {
        SharePointList sharePointList = itemAndRow.getItem();
        SharePointListRow sharePointListRow = itemAndRow.getRow();
        boolean documentLibrary = sharePointList.isDocumentLibrary();
        sharePointListItemBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow,
            sharePointListRow, siteWebUrl, documentLibrary, processListFields(pointRow, siteWebUrl, itemAndRow),
            attachmentDescriptionQueue, columnDefinitions);
        handleChild(sharePointListItemBackupHandler);
    }

    /**
     * Runs the column handler and returns the definitions it collected. The finally block clears
     * that collection on success and failure alike, so the next list starts empty. Skippable
     * errors give an empty list, and the items are still backed up without column definitions; any
     * other CommonException propagates.
     */
    private List<SharePointColumnDefinition> backupListColumns(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String siteId, String listId) {
        sharePointListColumnBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, siteId, listId);
        try {
            handleChild(sharePointListColumnBackupHandler);
            return sharePointListColumnBackupHandler.getAllItems();
        } catch (CommonException ex) {
            if (isSkippableColumnsException(ex)) {
                getSessionFactory().warn(
                        "Skip backing up list columns for siteId=\"{}\", listId=\"{}\". " +
                                "Graph cannot process columns for this list or does not support paging. Reason: {}",
                        siteId,
                        listId,
                        ex.getMessage()
                );
                return Collections.emptyList();
            }
            throw ex;
        } finally {
            sharePointListColumnBackupHandler.removeAllItemsInstance();
        }
    }

    /**
     * True only when the exception's text mentions "/columns" and one of the following holds:
     * SharePointUtils reports the Graph general-exception case, the text has "generalException"
     * plus "while processing" in any case, or it has the $skip paging message. Example: "/columns
     * ... generalException ... While processing" matches, while the same text without "/columns"
     * does not.
     */
    private boolean isSkippableColumnsException(CommonException ex) {
        String text = String.valueOf(ex);
        if (text == null) {
            return false;
        }

        if (!text.contains("/columns")) {
            return false;
        }

        if (SharePointUtils.graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(ex)) {
            return true;
        }

        // Otherwise match on the error text.
        return (text.contains("generalException") && text.toLowerCase().contains("while processing"))
                || text.contains("$skip is not supported on this API. Only URLs returned by the API can be used to page");
    }

    /**
     * Called after the list's items have been handled.
     */
    private void backupListContentTypes(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String siteId, String listId) {
        sharePointListContentTypeBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, siteId, listId);
        handleChild(sharePointListContentTypeBackupHandler);
    }

    @Override
    protected void itemAndRowAction(PointRow pointRow, SharePointList sharePointList, SharePointListRow sharePointListRow) {
        super.itemAndRowAction(pointRow, sharePointList, sharePointListRow);
        // Runs after the base class fills the row, so the size from listSizes is the last value
        // written.
        sharePointListRow.setSize(getListSize(sharePointList));
    }

    private Long getListSize(SharePointList sharePointList) {
        return Objects.nonNull(listSizes) ? listSizes.get(sharePointList.id) : null;
    }

    /**
     * These three counters count only rows without an external drive id. For example, three rows
     * with one drive id set add 2.
     */
    @Override
    protected void notifyDetailedInfoProcessedRow(List<SharePointListRow> existingRows) {
        int countListRows = (int) existingRows.stream().filter(r -> Objects.isNull(r.getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getProcessedCount().addAndGet(countListRows);
    }

    @Override
    protected void notifyDetailedInfoProcessed(List<ItemAndRow> existingRows) {
        int countListRows = (int) existingRows.stream().filter(r -> Objects.isNull(r.getRow().getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getProcessedCount().addAndGet(countListRows);
    }

    @Override
    protected void notifyDetailedInfoSaved(List<ItemAndRow> newItemAndRows) {
        int countListRows = (int) newItemAndRows.stream().filter(r -> Objects.isNull(r.getRow().getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getSavedCount().addAndGet(countListRows);
    }

    /**
     * Processes deleted rows in batches until getDeleted returns an empty list. For each batch, it
     * removes their temporary last-savepoint entries, then saves copies under the current point
     * with DELETE status. The loop ends only when a call to getDeleted finds nothing.
     */
    @Override
    protected void markDeleted() {
        List<SharePointListRow> rows;
        do {
            rows = getIncrementalBackupDao().getDeleted();
            if (rows.isEmpty()) {
                break;
            }
            // The old ids must be collected here, before generateId below replaces them on the
            // same row objects.
            getIncrementalBackupDao().deleteTempLastSavepoint(rows.stream().map(SharePointListRow::getId).collect(Collectors.toList()));
            for (SharePointListRow row : rows) {
                row.generateId(getSessionFactory());
                row.setPointId(pointRow.getId());
                row.setStatus(Status.DELETE);
            }
            getIncrementalBackupDao().saveTotal(rows);
        } while (true);
    }

    /**
     * Copies the thread-local site URL onto every item, so postBackupItemData can read it from the
     * item even though it does not use the thread-local.
     */
    @Override
    protected void prePostBackupItemsAction(List<ItemAndRow> itemAndRows) {
        super.prePostBackupItemsAction(itemAndRows);
        String siteWebUrl = this.siteWebUrl.get();
        itemAndRows.forEach(ir -> ir.getItem().setSiteWebUrl(siteWebUrl));
    }

    @Override
    protected void setRowFields(SharePointListRow row) {
        super.setRowFields(row);
        // Ties every saved list row to the current recovery point.
        row.setPointId(pointRow.getId());
    }
}
