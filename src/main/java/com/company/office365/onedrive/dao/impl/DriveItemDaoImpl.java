/*
 * Implements the drive item reads that the interface leaves abstract, each running an SQL script
 * named by the interface. Row reads go through queryRows, which wraps the script in an outer
 * SELECT to add ordering and paging. Size and count reads go through querySize, which takes the
 * script's single value. Both bind the point's chain ids and the DELETE status name through
 * withChain, so every script can name PointIds and DeletedStatus. Reads by internal id first fetch
 * the drive or folder row to learn the external ids the scripts filter by.
 */
package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class DriveItemDaoImpl extends AbstractDao<DriveItemRow> implements DriveItemDao {

    /**
     * Passed to the base constructor; its %s is where a script name goes.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/onedrive/script/drive/item/%s";

    /**
     * Named parameters for the scripts; the column name constants of DriveItemRow serve as
     * parameter names as well.
     */
    private static final String PARAM_POINT_IDS = "PointIds";
    private static final String PARAM_DELETED_STATUS = "DeletedStatus";
    private static final String PARAM_EXTERNAL_FOLDER_ID = "ExternalFolderId";
    private static final String PARAM_CONTAINER = "Container";
    /**
     * Alias of the derived table that queryRows selects from, so the outer ORDER BY applies to the
     * script's result.
     */
    private static final String SCRIPT_ROWS_ALIAS = "ScriptRows";

    public DriveItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId, DaoCriteria daoCriteria) {
        // The cast holds only when the session's DAO factory is a OneDriveDaoFactory. The drive
        // row is read just for its external id, which the root script filters by; an unknown drive
        // id gives an empty list and no query.
        DriveRow driveRow = ((OneDriveDaoFactory) getSessionFactory().getDaoFactory()).getDriveDao().get(driveId);
        if (Objects.isNull(driveRow)) {
            return new ArrayList<>();
        }
        return queryRows(SCRIPT_NAME_SELECT_ROOT_CHILDREN, pointRow, new MapSqlParameterSource(
                DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, driveRow.getExternalId()), daoCriteria);
    }

    @Override
    public List<DriveItemRow> getChildrenDriveItemRows(PointRow pointRow, String driveItemId, DaoCriteria daoCriteria) {
        // The folder row is fetched by internal id alone, only to take its drive and item external
        // ids; its children are then read through the point's chain. An unknown id gives an empty
        // list.
        DriveItemRow folderRow = get(driveItemId);
        if (Objects.isNull(folderRow)) {
            return new ArrayList<>();
        }
        return getChildren(pointRow, folderRow.getExternalDriveId(), folderRow.getExternalId(), daoCriteria);
    }

    @Override
    public List<DriveItemRow> getChildren(PointRow pointRow, String externalDriveId, String externalParentId, DaoCriteria daoCriteria) {
        return queryRows(SCRIPT_NAME_SELECT_CHILDREN, pointRow, new MapSqlParameterSource(
                DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, externalDriveId)
                .addValue(DriveItemRow.EXTERNAL_PARENT_ID_COLUMN_NAME, externalParentId), daoCriteria);
    }

    @Override
    public DriveItemRow getItem(PointRow pointRow, String externalDriveId, String externalId) {
        // Several rows may carry the external id, so the first one in the given drive is kept;
        // with none it returns null.
        return getRecursive(pointRow, DriveItemRow.EXTERNAL_ID_COLUMN_NAME, externalId).stream()
                .filter(row -> Objects.equals(row.getExternalDriveId(), externalDriveId))
                .findFirst().orElse(null);
    }

    @Override
    public long getFilesSize(PointRow pointRow, String externalDriveId) {
        return querySize(SCRIPT_NAME_GET_FILES_SIZE, pointRow, new MapSqlParameterSource(
                DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, externalDriveId));
    }

    @Override
    public long getFolderSize(PointRow pointRow, String externalDriveId, String externalFolderId) {
        return querySize(SCRIPT_NAME_GET_FOLDER_SIZE, pointRow, new MapSqlParameterSource(
                DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME, externalDriveId)
                .addValue(PARAM_EXTERNAL_FOLDER_ID, externalFolderId));
    }

    @Override
    public long getCount(PointRow pointRow, boolean container) {
        return querySize(SCRIPT_NAME_COUNT_ITEMS, pointRow, new MapSqlParameterSource(PARAM_CONTAINER, container));
    }

    /**
     * Runs the row script with the point's chain, the deleted status and the given parameters, in
     * the criteria's order (by default the primary key) and page.
     */
    private List<DriveItemRow> queryRows(String scriptName, PointRow pointRow, MapSqlParameterSource params, DaoCriteria daoCriteria) {
        // The empty row supplies the column names for the default order and the mapper for the
        // results.
        DriveItemRow row = getEmptyRow();
        // Without order columns in the criteria, the primary key is used, which for drive items is
        // the one id column.
        String[] orderColumns = Objects.nonNull(daoCriteria.getOrderColumns()) ? daoCriteria.getOrderColumns()
                : RowUtils.buildColumns(row, row.getPrimaryIndexes());
        // One direction serves every order column, so columns A and B with ASC give each quoted
        // name followed by ASC, joined by a comma.
        String order = " " + daoCriteria.getOrder().name();
        // The statement end is stripped so the script can sit inside the parentheses; the
        // criteria's paging follows the ORDER BY.
        String sql = "SELECT * FROM (" + SqlUtils.removeStatementEnd(SqlUtils.loadScript(getScriptPath(), scriptName)) + ") AS "
                + SqlUtils.quote(SCRIPT_ROWS_ALIAS) + " ORDER BY "
                + Arrays.stream(orderColumns).map(column -> SqlUtils.quote(column) + order).collect(Collectors.joining(", "))
                + RowUtils.createPaging(daoCriteria);
        return getTemplate().query(sql, withChain(pointRow, params), RowUtils.createMapper(row));
    }

    private long querySize(String scriptName, PointRow pointRow, MapSqlParameterSource params) {
        // Spring's queryForObject expects exactly one row; a null value becomes 0.
        Long size = getTemplate().queryForObject(SqlUtils.removeStatementEnd(SqlUtils.loadScript(getScriptPath(), scriptName)),
                withChain(pointRow, params), Long.class);
        return Objects.nonNull(size) ? size : 0L;
    }

    private MapSqlParameterSource withChain(PointRow pointRow, MapSqlParameterSource params) {
        // Adds to the caller's parameter source and returns that same object, so the chain ids and
        // the DELETE name go along with the script's own parameters.
        return params.addValue(PARAM_POINT_IDS, getPointIds(pointRow)).addValue(PARAM_DELETED_STATUS, Status.DELETE.name());
    }
}
