package com.company.office365.onedrive.util;

import com.company.core.dao.DaoFactory;
import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.util.CopyHolder;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * The drive items in the copy of a point to another repository.
 */
public final class OneDriveBackupCopyUtil {

    private static final int PAGE_SIZE = 500;

    private OneDriveBackupCopyUtil() {
    }

    /**
     * Queues the point's own drive item rows for the copy. The copy's holders carry blobs by
     * BlobPrefix only, which has none for the content of files, so the content of each of the
     * point's files is written here, straight into the request's target repository under the same
     * point and row.
     */
    public static void processDriveItemRowRows(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory,
                                               BlockingQueue<CopyHolder> holders) {
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        FileDao fileDao = sessionFactory.getDaoFactory().getFileDao();
        FileDao targetFileDao = createTargetFileDao(sessionFactory);
        DriveItemRow filter = new DriveItemRow();
        filter.setPointId(pointRow.getId());
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(PAGE_SIZE);
        List<DriveItemRow> rows;
        do {
            rows = driveItemDao.getRows(filter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (DriveItemRow row : rows) {
                sessionFactory.isAborted();
                if (!row.isContainer() && row.getStatus() != Status.DELETE) {
                    copyContent(sessionFactory, fileDao.getFile(row, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX), targetFileDao,
                            pointRow, row);
                }
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Makes the content of each file the incremental point holds through its parents (the target's
     * copies of them) the point's own in the target, as the backup did in the source.
     */
    public static void processIncrementalDriveItemRowBlobs(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        FileDao fileDao = sessionFactory.getDaoFactory().getFileDao();
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(PAGE_SIZE);
        List<DriveItemRow> rows;
        do {
            rows = driveItemDao.getRecursiveFull(pointRow, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (DriveItemRow row : rows) {
                if (!row.isContainer() && !pointRow.getId().equals(row.getPointId())) {
                    fileDao.keepParentFile(row, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX);
                }
            }
        } while (!rows.isEmpty());
    }

    private static void copyContent(OneDriveSessionFactory<?, ?> sessionFactory, File content, FileDao targetFileDao,
                                    PointRow pointRow, DriveItemRow row) {
        if (!content.isFile()) {
            sessionFactory.warn("The content of file \"{}\" ({}) is not in the repository, it is not copied", row.getName(), row.getId());
            return;
        }
        try (FileInputStream is = new FileInputStream(content)) {
            long size = targetFileDao.save(is, pointRow, row, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX, false);
            sessionFactory.getTotalSize().addAndGet(size);
            sessionFactory.getProcessedSize().addAndGet(size);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    // The blobs of the target repository: only its folder is needed to write them.
    private static FileDao createTargetFileDao(OneDriveSessionFactory<?, ?> sessionFactory) {
        PrimaryProtocol.Request request = sessionFactory.getRequest();
        SessionFactory<DaoFactory, GateFactory> targetSessionFactory = new SessionFactory<>(
                request.toBuilder().setRepository(request.getTargetRepository()).build(), null);
        targetSessionFactory.setLogger(sessionFactory.getLogger());
        targetSessionFactory.setDaoFactory(new DaoFactory());
        return targetSessionFactory.getDaoFactory().getFileDao();
    }
}
