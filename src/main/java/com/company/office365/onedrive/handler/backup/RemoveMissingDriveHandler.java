/*
 * Compares the parent point's drives with the given rows by external id, and returns at once when
 * the point has no parent. Each parent drive not among them gets, in its own transaction, its
 * items' previous backups prepared from the parent point and marked deleted. After that
 * transaction, the drive row read from the parent is saved into this point with DELETE status.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Marks deleted, in an incremental point, the drives that the parent point holds and this run did
 * not back up (the given drive rows are those it did), together with their folders and files.
 */
public class RemoveMissingDriveHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final List<DriveRow> driveRows;

    public RemoveMissingDriveHandler(PointRow pointRow, List<DriveRow> driveRows) {
        this.pointRow = pointRow;
        this.driveRows = driveRows;
    }

    @Override
    protected void voidHandle() {
        // Without a parent point there are no earlier drives to compare with, so nothing is
        // marked.
        if (!pointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
            return;
        }
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        DriveDao driveDao = sessionFactory.getDaoFactory().getDriveDao();
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        PointRow parentPointRow = sessionFactory.getDaoFactory().getPointDao().get(pointRow.getParentId());
        // Matching is by external id, not row id, since a drive kept unchanged or saved anew has a
        // different row id per point.
        Set<String> backedUpDriveIds = driveRows.stream().map(DriveRow::getExternalId).collect(Collectors.toSet());
        for (DriveRow driveRow : driveDao.getDrives(parentPointRow)) {
            if (backedUpDriveIds.contains(driveRow.getExternalId())) {
                continue;
            }
            // Only the item marking runs inside the transaction; the drive row is saved after it
            // has finished.
            TransactionalProvider.wrap(() -> {
                RepositoryUtil.preparePreviousBackups(sessionFactory, pointRow, parentPointRow, driveItemDao,
                        Collections.singletonMap(DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, driveRow.getExternalId()));
                driveItemDao.markDeleted();
            }, sessionFactory);
            // The parent's row object is reused: a fresh id and this point's id give the deletion
            // a row of its own in this point.
            driveRow.generateId(sessionFactory);
            driveRow.setPointId(pointRow.getId());
            driveRow.setStatus(Status.DELETE);
            driveDao.save(driveRow);
            sessionFactory.info("Drive \"{}\" ({}) is no longer there, it is marked deleted", driveRow.getName(), driveRow.getExternalId());
        }
    }
}
