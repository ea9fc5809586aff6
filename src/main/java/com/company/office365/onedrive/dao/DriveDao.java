package com.company.office365.onedrive.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveRow;

import java.util.List;

/**
 * The drives of the repository.
 */
public interface DriveDao extends IncrementalBackupDao<DriveRow> {

    /**
     * The drive row with the internal id, or null.
     */
    default DriveRow get(String id) {
        DriveRow row = new DriveRow();
        row.setId(id);
        return get(row);
    }

    /**
     * The drive with the external id as the point holds it, or null.
     */
    default DriveRow getByExternalId(PointRow pointRow, String externalDriveId) {
        return getRecursive(pointRow, DriveRow.EXTERNAL_ID_COLUMN_NAME, externalDriveId).stream().findFirst().orElse(null);
    }

    /**
     * Every drive the point holds.
     */
    default List<DriveRow> getDrives(PointRow pointRow) {
        return getRecursiveFull(pointRow, EMPTY_CRITERIA);
    }
}
