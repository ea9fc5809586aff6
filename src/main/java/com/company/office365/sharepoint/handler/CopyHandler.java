/*
 * Copies one backup point's SharePoint data into a target store, using the shared copy handler
 * flow. prepareCopyData reads the source tables in pages and offers each row, with any blob files
 * it owns, to the inherited holders queue as a CopyHolder. Lists are followed at once by their
 * columns, content types and items, and each item by its attachments, comments and fields.
 * processRow later saves each queued row through the DAO that matches its class, and copyBlob
 * rebuilds the key of list item image blobs before saving them. processIncremental instead tells
 * the pipe provider that blobs of rows held by other points are unchanged.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.entry.AbstractEntry;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.util.OneDriveBackupCopyUtil;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.backup.BackupHandler;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SPFieldUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Both the holders queue and EMPTY_FILE used below are inherited, not declared here. Every session
 * factory is typed as SharePointSessionFactory, so the SharePoint DAO getters are reachable
 * without casts.
 */
public class CopyHandler extends AbstractCopyHandler<SharePointSessionFactory<?, ?>> {

    public CopyHandler() {
        super(new BackupHandler());
    }

    @Override
    protected SharePointSessionFactory<?, ?> createTargetSessionFactory(PrimaryProtocol.Request request) {
        // The target factory is built from the request alone, with null as the second argument.
        // The SharePointDaoFactory bean is then looked up through AbstractEntry.getBean, so
        // processRow and copyBlob can reach the target DAOs.
        SharePointSessionFactory<SharePointDaoFactory, ?> sessionFactory = new SharePointSessionFactory<>(request, null);
        sessionFactory.setDaoFactory(AbstractEntry.getBean(SharePointDaoFactory.class));
        return sessionFactory;
    }

    @Override
    protected void prepareCopyData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // The queue order follows these calls: sites, then lists with their whole subtree, then
        // list item drive items, site users, drives, drive items, and last the site drives. Rows
        // are offered as they are read, so a list's columns, content types and items sit directly
        // behind the list's own holder.
        copySiteInfo(sessionFactory, pointRow);
        copyListInfo(sessionFactory, pointRow);
        copyDriveItemInfo(sessionFactory, pointRow);
        // Site users and drives go through the base class helper instead of a local page loop like
        // the ones below.
        processRowForBackCopyDiscrete(sessionFactory.getDaoFactory().getSharePointSiteUserDao(), pointRow, SharePointSiteUserRow.class, sessionFactory);
        // drive backup
        processRowForBackCopyDiscrete(sessionFactory.getDaoFactory().getDriveDao(), pointRow, DriveRow.class, sessionFactory);
        // The shared OneDrive utility queues drive item rows and their blobs onto the same holders
        // queue.
        OneDriveBackupCopyUtil.processDriveItemRowRows(pointRow, sessionFactory, holders);

        // Only site drive rows of this point are read, 500 per page.
        DaoCriteria.Builder daoSharePointSiteDriveRowCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointSiteDriveRow sharePointSiteDriveRowFilter = new SharePointSiteDriveRow();
        sharePointSiteDriveRowFilter.setPointId(pointRow.getId());
        List<SharePointSiteDriveRow> sharePointSiteDriveRows;
        do {
            sharePointSiteDriveRows = sessionFactory.getDaoFactory().getSharePointSiteDriveDao().getRows(sharePointSiteDriveRowFilter, daoSharePointSiteDriveRowCriteriaBuilder);
            // The offset moves on before the page is handled, and the loop stops only on an empty
            // page. With 1200 rows it reads offsets 0, 500 and 1000, then 1500, which returns
            // nothing. Every page loop in this class works this way.
            daoSharePointSiteDriveRowCriteriaBuilder.setOffset(daoSharePointSiteDriveRowCriteriaBuilder.getOffset() + daoSharePointSiteDriveRowCriteriaBuilder.getLimit());
            for (SharePointSiteDriveRow sharePointSiteDriveRow : sharePointSiteDriveRows) {
                // The abort state is checked once per row, before that row is queued.
                sessionFactory.isAborted();
                // Site drive rows are queued with no blob files.
                QueueUtils.offer(new CopyHolder(sharePointSiteDriveRow), holders);
            }
        } while (!sharePointSiteDriveRows.isEmpty());
    }

    @Override
    protected long copyBlob(Pair<File, BlobPrefix> blob, SessionFactory<?, ?> targetSessionFactory, FileInputStream is, PointRow pointRow, Row row) {
        // Only list item image blobs are saved under a newly built image stub. Every other blob
        // prefix is passed to the base class.
        if (Objects.equals(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT, blob.getRight())) {
            SharePointListRow listRow = new SharePointListRow();
            // The stub's list is known only by the external id stored in the row's
            // REFERENCE_EXTERNAL_ID column.
            listRow.setExternalId(row.getStringColumnValue(IndexDefinition.REFERENCE_EXTERNAL_ID));
            // By default the item id and the field name come from the blob file name, split on
            // underscores, using parts 1 and 2. For example, a file named a_17_Photo gives item id
            // 17 and field Photo. The name must have at least three such parts for strings[2] to
            // exist.
            String[] strings = blob.getLeft().getName().split("_");
            // Files queued by copyItemInfo are FileWrapper instances. For them the item id comes
            // from the row's EXTERNAL_ID column and the field from the wrapper, and the file name
            // is not parsed. The empty first slot keeps the indexes the same as in the split case.
            if (blob.getLeft() instanceof FileWrapper) {
                FileWrapper file = (FileWrapper) blob.getLeft();
                strings = new String[] {"", row.getStringColumnValue(IndexDefinition.EXTERNAL_ID), file.getImageName()};
            }
            // The stub is built with getSessionFactory(), not with the target factory. The stream
            // is then saved through the target factory's file DAO under the same image prefix, and
            // the long it returns is passed back.
            return targetSessionFactory.getDaoFactory().getFileDao().save(is, pointRow, SharePointUtils.getImageStub(getSessionFactory(), listRow, strings[1], strings[2]), blob.getRight());
        }
        return super.copyBlob(blob, targetSessionFactory, is, pointRow, row);
    }

    /**
     * The filter sets no point id, so this reads every site row. Rows of this point are queued as
     * they are. Rows of other points are queued only when their status is DELETE, and first get a
     * new id and this point's id. Rows of other points that are not deleted are skipped.
     */
    private void copySiteInfo(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointSiteRow rowFilter = new SharePointSiteRow();
        List<SharePointSiteRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointSiteDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointSiteRow row : rows) {
                sessionFactory.isAborted();
                // equals is called on getPointId() and, below, on getStatus(), so both must be
                // non-null for every site row.
                if (row.getPointId().equals(pointRow.getId())) {
                    QueueUtils.offer(new CopyHolder(row), holders);
                } else {
                    if (row.getStatus().equals(Status.DELETE)) {
                        // The id is generated before the point id is reassigned, so the queued row
                        // gets its id from generateId instead of keeping the source row's id.
                        row.generateId(sessionFactory);
                        row.setPointId(pointRow.getId());
                        QueueUtils.offer(new CopyHolder(row), holders);
                    }
                }
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues this point's lists, each followed by its columns, content types and items. Deleted
     * lists are queued too, but without a fields blob.
     */
    private void copyListInfo(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListRow rowFilter = new SharePointListRow();
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListRow row : rows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // A live list always carries exactly one fields entry. It is EMPTY_FILE when no
                // fields file exists, so its blob list is never empty.
                if (!Objects.equals(row.getStatus(), Status.DELETE)) {
                    File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
                    if (!blobFile.exists()) {
                        blobFile = EMPTY_FILE;
                    }
                    blobFiles.add(Pair.of(blobFile, BlobPrefix.OFFICE365_LIST_FIELDS));
                }
                QueueUtils.offer(new CopyHolder(row, blobFiles), holders);
                // Children are queued inside the page loop, right after their list, so a list's
                // whole subtree is queued before the next list is read.
                copyColumnInfo(sessionFactory, row, pointRow);
                copyContentTypeInfo(sessionFactory, row, pointRow);
                copyItemInfo(sessionFactory, row, pointRow);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues the columns of one list, matched by the list's external id and this point's id.
     * Columns carry no blobs.
     */
    private void copyColumnInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListRow listRow, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListColumnRow rowFilter = new SharePointListColumnRow();
        rowFilter.setExternalListId(listRow.getExternalId());
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListColumnRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListColumnDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListColumnRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues the content types of one list, matched by the list's external id and this point's id.
     * Content types carry no blobs.
     */
    private void copyContentTypeInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListRow listRow, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListContentTypeRow rowFilter = new SharePointListContentTypeRow();
        rowFilter.setExternalListId(listRow.getExternalId());
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListContentTypeRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListContentTypeDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListContentTypeRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues each item of one list with the image blobs that exist for it, and then the item's
     * attachments, comments and fields.
     */
    private void copyItemInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListRow listRow, PointRow pointRow) {
        // The saved fields are loaded once per list and reused for every item of that list.
        List<SPListField> fields = SPFieldUtils.getSavedFields(sessionFactory, pointRow, listRow);
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListItemRow rowFilter = new SharePointListItemRow();
        rowFilter.setExternalListId(listRow.getExternalId());
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListItemRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemRow row : rows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // There is one candidate image blob per field, filed under the image stub of the
                // item's external id and the field's internal name.
                for (SPListField field : fields) {
                    // The wrapper keeps the field's internal name, so copyBlob can rebuild the
                    // stub without parsing the file name.
                    File imgBlobFile = new FileWrapper(sessionFactory.getDaoFactory().getFileDao().getFile(
                            SharePointUtils.getImageStub(sessionFactory, listRow, row.getExternalId(), field.getInternalName()),
                            pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT), field.getInternalName());
                    // Missing image files are skipped rather than replaced by EMPTY_FILE. An item
                    // with no stored images is therefore queued with an empty blob list.
                    if (!imgBlobFile.exists()) {
                        continue;
                    }
                    blobFiles.add(Pair.of(imgBlobFile, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT));
                }
                QueueUtils.offer(new CopyHolder(row, blobFiles), holders);
                // An item's attachments, comments and fields are queued right behind the item
                // itself.
                copyAttachmentInfo(sessionFactory, row, pointRow);
                copyCommentInfo(sessionFactory, row, pointRow);
                copyFieldInfo(sessionFactory, row, pointRow);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Attachments are matched by list item id only. Unlike comments and fields, no point id is set
     * on the filter.
     */
    private void copyAttachmentInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListItemRow itemRow, PointRow pointRow) {
        SharePointListItemAttachmentRow rowFilter = new SharePointListItemAttachmentRow();
        rowFilter.setListItemId(itemRow.getId());
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        List<SharePointListItemAttachmentRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemAttachmentRow row : rows) {
                sessionFactory.isAborted();
                // Each attachment carries one blob entry: the file exactly as getFile returns it,
                // with no existence check and no EMPTY_FILE substitute.
                QueueUtils.offer(new CopyHolder(row, Collections.singletonList(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow,
                        BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT), BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT))), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues an item's comments, matched by list item id and this point's id. Comments carry no
     * blobs.
     */
    private void copyCommentInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListItemRow itemRow, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListItemCommentRow rowFilter = new SharePointListItemCommentRow();
        rowFilter.setListItemId(itemRow.getId());
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListItemCommentRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemCommentDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemCommentRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues an item's field rows, matched by list item id and this point's id. Field rows carry
     * no blobs.
     */
    private void copyFieldInfo(SharePointSessionFactory<?, ?> sessionFactory, SharePointListItemRow itemRow, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListItemFieldRow rowFilter = new SharePointListItemFieldRow();
        rowFilter.setListItemId(itemRow.getId());
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListItemFieldRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemFieldDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemFieldRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Queues every list item drive item row of this point with its drive item blob. As in
     * copyListInfo, EMPTY_FILE stands in when the file is missing.
     */
    private void copyDriveItemInfo(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        SharePointListItemDriveItemRow rowFilter = new SharePointListItemDriveItemRow();
        rowFilter.setPointId(pointRow.getId());
        List<SharePointListItemDriveItemRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemDriveItemRow row : rows) {
                sessionFactory.isAborted();
                File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_DRIVE_ITEM);
                if (!blobFile.exists()) {
                    blobFile = EMPTY_FILE;
                }
                QueueUtils.offer(new CopyHolder(row, Collections.singletonList(Pair.of(blobFile,
                        BlobPrefix.OFFICE365_LIST_ITEM_DRIVE_ITEM))), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Saves a queued row into the target through the DAO for its class. The instanceof checks are
     * tried in order, so a row matching two branches goes to the first. Any other row class fails
     * with CommonException.unsupported, which names the class.
     */
    @Override
    protected void processRow(SharePointSessionFactory<?, ?> sessionFactory, Row row) {
        if (row instanceof SharePointSiteRow) {
            sessionFactory.getDaoFactory().getSharePointSiteDao().save((SharePointSiteRow) row);
        } else if (row instanceof SharePointListRow) {
            sessionFactory.getDaoFactory().getSharePointListDao().save((SharePointListRow) row);
        } else if (row instanceof SharePointListColumnRow) {
            sessionFactory.getDaoFactory().getSharePointListColumnDao().save((SharePointListColumnRow) row);
        } else if (row instanceof SharePointListItemRow) {
            sessionFactory.getDaoFactory().getSharePointListItemDao().save((SharePointListItemRow) row);
        } else if (row instanceof SharePointListItemFieldRow) {
            sessionFactory.getDaoFactory().getSharePointListItemFieldDao().save((SharePointListItemFieldRow) row);
        } else if (row instanceof SharePointListItemCommentRow) {
            sessionFactory.getDaoFactory().getSharePointListItemCommentDao().save((SharePointListItemCommentRow) row);
        } else if (row instanceof SharePointListItemAttachmentRow) {
            sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().save((SharePointListItemAttachmentRow) row);
        } else if (row instanceof SharePointListContentTypeRow) {
            sessionFactory.getDaoFactory().getSharePointListContentTypeDao().save((SharePointListContentTypeRow) row);
        } else if (row instanceof SharePointListItemDriveItemRow) {
            sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao().save((SharePointListItemDriveItemRow) row);
        } else if (row instanceof SharePointSiteDriveRow) {
            sessionFactory.getDaoFactory().getSharePointSiteDriveDao().save((SharePointSiteDriveRow) row);
        } else if (row instanceof SharePointSiteUserRow) {
            sessionFactory.getDaoFactory().getSharePointSiteUserDao().save((SharePointSiteUserRow) row);
        } else if (row instanceof DriveRow) {
            sessionFactory.getDaoFactory().getDriveDao().save((DriveRow) row);
        } else if (row instanceof DriveItemRow) {
            sessionFactory.getDaoFactory().getDriveItemDao().save((DriveItemRow) row);
        } else if (row instanceof PointAttributeRow) {
            sessionFactory.getDaoFactory().getPointAttributeDao().save((PointAttributeRow) row);
        } else {
            throw CommonException.unsupported(row.getClass().getName());
        }
    }

    /**
     * For an incremental copy, no rows are queued. Instead, rows whose point id differs from this
     * point have their blobs reported as unchanged to the pipe provider, in three passes.
     */
    @Override
    protected void processIncremental(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        processIncrementalSiteRow(pointRow, sessionFactory);
        processIncrementalListItemDriveItemRowBlobs(pointRow, sessionFactory);
        OneDriveBackupCopyUtil.processIncrementalDriveItemRowBlobs(pointRow, sessionFactory);
    }

    /**
     * Reads all site rows, 1000 per page, loading only the id, point id and external id columns.
     * Sites of this point are skipped, and the lists of every other site are processed.
     */
    private void processIncrementalSiteRow(PointRow pointRow, SharePointSessionFactory<?, ?> sessionFactory) {
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(SharePointSiteRow.class, new int[] {SharePointSiteRow.ID_INDEX, SharePointSiteRow.POINT_ID_INDEX, SharePointSiteRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1000);
        List<SharePointSiteRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointSiteDao().getRows(new SharePointSiteRow(), daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());
            for (SharePointSiteRow row : rows) {
                if (Objects.equals(row.getPointId(), pointRow.getId())) {
                    continue;
                }
                processIncrementalListRowBlobs(pointRow, row, sessionFactory);
            }
        } while (!rows.isEmpty());
    }

    private void processIncrementalListRowBlobs(PointRow pointRow, SharePointSiteRow siteRow, SharePointSessionFactory<?, ?> sessionFactory) {
        // Lists are fetched in one call for this point and the site's external id, with
        // EMPTY_CRITERIA, so this level is not paged.
        Set<SharePointListRow> rows = sessionFactory.getDaoFactory().getSharePointListDao()
                .getNonDocumentLibraryLists(pointRow, siteRow.getExternalId(), SharePointListDao.EMPTY_CRITERIA);
        for (SharePointListRow row : rows) {
            if (Objects.equals(row.getPointId(), pointRow.getId())) {
                continue;
            }
            // The list's fields blob is reported unchanged before its items are walked.
            sessionFactory.getPipeProvider().fileNotChanged(row, pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
            processIncrementalListItemRowBlobs(pointRow, row, sessionFactory);
        }
    }

    private void processIncrementalListItemRowBlobs(PointRow pointRow, SharePointListRow listRow, SharePointSessionFactory<?, ?> sessionFactory) {
        // The saved fields give the field names used for each item's image stubs below.
        List<SPListField> fields = SPFieldUtils.getSavedFields(sessionFactory, pointRow, listRow);
        SharePointListItemRow rowFilter = new SharePointListItemRow();
        // filter by list external id, status condition and the parent ids of the point
        rowFilter.setColumnValue(SharePointListItemRow.EXTERNAL_LIST_ID_INDEX, listRow.getExternalId());
        rowFilter.setColumnValue(SharePointListItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        rowFilter.setColumnValue(SharePointListItemRow.POINT_ID_INDEX, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(SharePointListItemRow.class, new int[] {SharePointListItemRow.ID_INDEX, SharePointListItemRow.POINT_ID_INDEX, SharePointListItemRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1000);
        List<SharePointListItemRow> rows;
        do {
            // getRecursive is paged by offset the same way as getRows. Items belonging to this
            // point are skipped inside the loop.
            rows = sessionFactory.getDaoFactory().getSharePointListItemDao().getRecursive(rowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());
            for (SharePointListItemRow row : rows) {
                if (Objects.equals(row.getPointId(), pointRow.getId())) {
                    continue;
                }
                // Every saved field gets its image stub reported unchanged, whether or not an
                // image was stored for it, because no existence check is made here.
                for (SPListField field : fields) {
                    sessionFactory.getPipeProvider().fileNotChanged(SharePointUtils.getImageStub(getSessionFactory(), listRow,
                            row.getExternalId(), field.getInternalName()), pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT);
                }
                // An item's attachment blobs are reported after its image stubs.
                processIncrementalAttachmentRowBlobs(pointRow, row, sessionFactory);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Reports every attachment of the item as unchanged, 500 per page, filtered only by the item
     * id. It is static because it uses nothing but its arguments.
     */
    private static void processIncrementalAttachmentRowBlobs(PointRow pointRow, SharePointListItemRow itemRow, SharePointSessionFactory<?, ?> sessionFactory) {
        SharePointListItemAttachmentRow rowFilter = new SharePointListItemAttachmentRow();
        rowFilter.setListItemId(itemRow.getId());
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        List<SharePointListItemAttachmentRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().getRows(rowFilter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (SharePointListItemAttachmentRow row : rows) {
                sessionFactory.getPipeProvider().fileNotChanged(row, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Reports the drive item blob of every list item drive item row held by another point as
     * unchanged. The query uses the same status condition and parent id filter as the list item
     * pass.
     */
    private void processIncrementalListItemDriveItemRowBlobs(PointRow pointRow, SharePointSessionFactory<?, ?> sessionFactory) {
        SharePointListItemDriveItemRow rowFilter = new SharePointListItemDriveItemRow();
        // filter by status condition and the parent ids of the point
        rowFilter.setColumnValue(SharePointListItemDriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        rowFilter.setColumnValue(SharePointListItemDriveItemRow.POINT_ID_INDEX, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(SharePointListItemDriveItemRow.class, new int[] {SharePointListItemDriveItemRow.ID_INDEX, SharePointListItemDriveItemRow.POINT_ID_INDEX, SharePointListItemDriveItemRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1000);
        List<SharePointListItemDriveItemRow> rows;
        do {
            // Only the id, point id and external id columns are loaded, 1000 rows per page.
            rows = sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao().getRecursive(rowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());
            for (SharePointListItemDriveItemRow row : rows) {
                if (Objects.equals(row.getPointId(), pointRow.getId())) {
                    continue;
                }
                sessionFactory.getPipeProvider().fileNotChanged(row, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_DRIVE_ITEM);
            }
        } while (!rows.isEmpty());
    }

    /**
     * A File with the same path as the wrapped file, plus the internal name of the field the image
     * belongs to. It overrides nothing, so exists() and getName() behave exactly as they do for
     * that path.
     */
    private static class FileWrapper extends File {

        private final String imageName;

        public FileWrapper(File file, String imageName) {
            // Only the path is copied; the wrapped File object itself is not kept.
            super(file.getPath());
            this.imageName = imageName;
        }

        public String getImageName() {
            return imageName;
        }
    }
}
