package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.util.RowUtils;

import java.util.Objects;

/**
 * Backs up the drive row (as ObtainDriveHandler read it) into the point. A drive the point's
 * parents hold unchanged keeps their row: the given row takes its id and nothing is written.
 * Otherwise the row is written into the point, new or as a change of the drive. Either way the
 * given row has the id of the drive's row in the point afterwards.
 */
public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * What tells a changed drive: its name, type, relationship, owner, URL and dates.
     */
    private static final int[] CHECKSUM_INDEXES = {DriveRow.NAME_INDEX, DriveRow.DRIVE_TYPE_INDEX, DriveRow.RELATIONSHIP_INDEX,
            DriveRow.OWNER_NAME_INDEX, DriveRow.WEB_URL_INDEX, DriveRow.CREATED_INDEX, DriveRow.MODIFIED_INDEX};

    private final PointRow pointRow;
    private final DriveRow driveRow;

    public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
        this.pointRow = pointRow;
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        DriveDao driveDao = sessionFactory.getDaoFactory().getDriveDao();
        sessionFactory.getDetailedDrives().getProcessedCount().incrementAndGet();
        driveRow.setChecksum(RowUtils.checksum(driveRow, CHECKSUM_INDEXES));

        DriveRow previousRow = driveDao.getByExternalId(pointRow, driveRow.getExternalId());
        if (Objects.nonNull(previousRow) && Objects.equals(previousRow.getChecksum(), driveRow.getChecksum())) {
            driveRow.setId(previousRow.getId());
            driveRow.setPointId(previousRow.getPointId());
            driveRow.setStatus(previousRow.getStatus());
            sessionFactory.debug("Drive \"{}\" ({}) has not changed since point {}", driveRow.getName(), driveRow.getExternalId(),
                    previousRow.getPointId());
            return;
        }
        driveRow.generateId(sessionFactory);
        driveRow.setPointId(pointRow.getId());
        driveRow.setStatus(Objects.isNull(previousRow) ? Status.ACTIVE : Status.MODIFY);
        driveDao.save(driveRow);
        sessionFactory.getDetailedDrives().getSavedCount().incrementAndGet();
        sessionFactory.info("Drive \"{}\" ({}) is saved as {}", driveRow.getName(), driveRow.getExternalId(), driveRow.getStatus());
    }
}
