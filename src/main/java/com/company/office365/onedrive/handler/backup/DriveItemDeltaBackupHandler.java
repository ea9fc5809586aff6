package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Backs up the folders and files of every drive the point holds after this run's drive backups,
 * each drive through Graph's delta of its root ("drives/{id}/root/delta", page by page), which
 * lists every item of the drive. Each item is compared with the newest row of the point's parents
 * (the temporary last savepoint of the drive): an item they hold unchanged keeps its row, and a
 * file its content blob, which the point takes over; a new item gets a new row, and a changed or
 * moved one a MODIFY row, with the content of a file downloaded, or copied from the previous row
 * when only its place or name changed. What the parents hold and the delta no longer lists is
 * marked deleted in the point.
 */
public class DriveItemDeltaBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final String name;

    /**
     * @param name the name of what the drives belong to, for the log
     */
    public DriveItemDeltaBackupHandler(PointRow pointRow, String name) {
        this.pointRow = pointRow;
        this.name = name;
    }

    @Override
    protected void voidHandle() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        sessionFactory.getDetailedFolders().started();
        sessionFactory.getDetailedFiles().started();
        List<DriveRow> driveRows = sessionFactory.getDaoFactory().getDriveDao().getDrives(pointRow);
        sessionFactory.info("The folders and files of {} drives of \"{}\" are backed up", driveRows.size(), name);
        for (DriveRow driveRow : driveRows) {
            sessionFactory.isAborted();
            TransactionalProvider.wrap(() -> backupDrive(driveRow), sessionFactory);
        }
        sessionFactory.getDetailedFiles().finished();
        sessionFactory.getDetailedFolders().finished();
    }

    private void backupDrive(DriveRow driveRow) {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        sessionFactory.info("The folders and files of drive \"{}\" ({}) are backed up", driveRow.getName(), driveRow.getExternalId());
        RepositoryUtil.preparePreviousBackups(sessionFactory, pointRow, null, driveItemDao,
                Collections.singletonMap(DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, driveRow.getExternalId()));
        IteratorGate<DriveItem> pages = sessionFactory.getGateFactory().getDriveItemGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "root", "delta")));
        while (pages.hasNext()) {
            sessionFactory.isAborted();
            pages.next();
            backupItems(driveRow, pages.getValue());
        }
        driveItemDao.markDeleted();
    }

    private void backupItems(DriveRow driveRow, List<DriveItem> driveItems) {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        List<DriveItem> items = driveItems.stream().filter(item -> Objects.isNull(item.getDeleted())).collect(Collectors.toList());
        Map<String, DriveItemRow> previousRows = driveItemDao.getTempLastSavepoint(
                        items.stream().map(DriveItem::getId).collect(Collectors.toList())).stream()
                .collect(Collectors.toMap(DriveItemRow::getExternalId, Function.identity(), (first, second) -> second));
        List<DriveItemRow> rows = new ArrayList<>();
        for (DriveItem item : items) {
            DriveItemRow row = createRow(driveRow, item);
            DriveItemRow previousRow = previousRows.get(row.getExternalId());
            DetailedInfo detailedInfo = row.isContainer() ? sessionFactory.getDetailedFolders() : sessionFactory.getDetailedFiles();
            boolean counted = !row.isRoot();
            if (counted) {
                detailedInfo.getDiscoveredCount().incrementAndGet();
            }
            if (Objects.nonNull(previousRow) && Objects.equals(previousRow.getChecksum(), row.getChecksum())) {
                if (!row.isContainer()) {
                    sessionFactory.getDaoFactory().getFileDao().keepParentFile(previousRow, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX);
                }
            } else {
                row.generateId(sessionFactory);
                row.setPointId(pointRow.getId());
                row.setStatus(Objects.isNull(previousRow) ? Status.ACTIVE : Status.MODIFY);
                if (!row.isContainer()) {
                    saveContent(driveRow, row, previousRow);
                }
                rows.add(row);
                if (counted) {
                    detailedInfo.getSavedCount().incrementAndGet();
                }
            }
            if (counted) {
                detailedInfo.getProcessedCount().incrementAndGet();
            }
            if (!row.isContainer() && Objects.nonNull(row.getSize())) {
                sessionFactory.getProcessedSize().addAndGet(row.getSize());
            }
        }
        driveItemDao.deleteTempLastSavepoint(previousRows.values().stream().map(DriveItemRow::getId).collect(Collectors.toList()));
        driveItemDao.saveTotal(rows);
    }

    /**
     * The content of a file whose content tag is the previous row's is copied from that row's
     * blob; any other content is downloaded.
     */
    private void saveContent(DriveRow driveRow, DriveItemRow row, DriveItemRow previousRow) {
        FileDao fileDao = getSessionFactory().getDaoFactory().getFileDao();
        if (Objects.nonNull(previousRow) && !previousRow.isContainer() && Objects.nonNull(row.getCTag())
                && Objects.equals(previousRow.getCTag(), row.getCTag())) {
            File previousFile = fileDao.getFile(previousRow, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX);
            if (previousFile.isFile()) {
                try {
                    fileDao.save(new FileInputStream(previousFile), pointRow, row, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX, true);
                    return;
                } catch (IOException e) {
                    throw CommonException.build(e);
                }
            }
        }
        InputStream content = getSessionFactory().getGateFactory().getDriveItemGate().getContent(Office365Util.createCriteriaV1(
                String.join("/", "drives", driveRow.getExternalId(), "items", row.getExternalId(), "content")));
        long size = fileDao.save(content, pointRow, row, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX, true);
        getSessionFactory().debug("File \"{}\" ({}) of drive {}: {} bytes saved", row.getName(), row.getExternalId(),
                driveRow.getExternalId(), size);
    }

    /**
     * The row of the item, not saved and without id, point and status yet.
     */
    static DriveItemRow createRow(DriveRow driveRow, DriveItem item) {
        DriveItemRow row = new DriveItemRow();
        row.setExternalId(item.getId());
        row.setExternalDriveId(driveRow.getExternalId());
        row.setRoot(Objects.nonNull(item.getRoot()));
        row.setExternalParentId(!row.isRoot() && Objects.nonNull(item.getParentReference()) ? item.getParentReference().getId() : null);
        row.setName(item.getName());
        row.setSize(item.getSize());
        row.setCreated(OneDriveUtil.toTimestamp(item.getCreatedDateTime()));
        row.setModified(OneDriveUtil.toTimestamp(item.getLastModifiedDateTime()));
        row.setETag(OneDriveUtil.normalizeETag(item.getETag()));
        row.setCTag(item.getCTag());
        row.setMimeType(Objects.nonNull(item.getFile()) ? item.getFile().getMimeType() : null);
        row.setWebUrl(item.getWebUrl());
        row.setContainer(Objects.isNull(item.getFile()));
        row.setChecksum(checksum(row));
        return row;
    }

    /**
     * What tells a changed item: its name and parent for any item, and for a file its content tag,
     * size and modified time as well.
     */
    static String checksum(DriveItemRow row) {
        List<Object> values = new ArrayList<>(Arrays.asList(row.getName(), row.getExternalParentId(), row.isContainer(), row.isRoot()));
        if (!row.isContainer()) {
            values.addAll(Arrays.asList(row.getCTag(), row.getSize(), row.getModified()));
        }
        return RowUtils.checksum(values);
    }
}
