package com.company.office365.onedrive.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * The folders and files of the drives of the repository. The reads take the items as the point
 * holds them: the newest row of each item of the point's chain, unless it marks the item deleted.
 */
public interface DriveItemDao extends IncrementalBackupDao<DriveItemRow> {

    String SCRIPT_NAME_SELECT_CHILDREN = "select-children.sql";
    String SCRIPT_NAME_SELECT_ROOT_CHILDREN = "select-root-children.sql";
    String SCRIPT_NAME_GET_FILES_SIZE = "get-files-size.sql";
    String SCRIPT_NAME_GET_FOLDER_SIZE = "get-folder-size.sql";
    String SCRIPT_NAME_COUNT_ITEMS = "count-items.sql";

    /**
     * The drive item row with the internal id, or null.
     */
    default DriveItemRow get(String id) {
        DriveItemRow row = new DriveItemRow();
        row.setId(id);
        return get(row);
    }

    /**
     * The items at the top of the drive with the internal id.
     */
    default List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId) {
        return getRootDriveItemRows(pointRow, driveId, EMPTY_CRITERIA);
    }

    List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId, DaoCriteria daoCriteria);

    /**
     * The items directly in the folder with the internal id.
     */
    List<DriveItemRow> getChildrenDriveItemRows(PointRow pointRow, String driveItemId, DaoCriteria daoCriteria);

    /**
     * The items directly in the folder with the external id of the drive with the external id.
     */
    List<DriveItemRow> getChildren(PointRow pointRow, String externalDriveId, String externalParentId, DaoCriteria daoCriteria);

    /**
     * The item with the external id of the drive with the external id, or null.
     */
    DriveItemRow getItem(PointRow pointRow, String externalDriveId, String externalId);

    /**
     * Every item of the drive with the external id, its root included.
     */
    default List<DriveItemRow> getDriveItems(PointRow pointRow, String externalDriveId) {
        return getRecursive(pointRow, DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, externalDriveId);
    }

    /**
     * The size of the files of the drive with the external id.
     */
    long getFilesSize(PointRow pointRow, String externalDriveId);

    /**
     * The size of the files in the folder with the external id and in its folders, at any depth.
     */
    long getFolderSize(PointRow pointRow, String externalDriveId, String externalFolderId);

    /**
     * How many folders (roots not counted) or files of all drives the point holds.
     */
    long getCount(PointRow pointRow, boolean container);
}
