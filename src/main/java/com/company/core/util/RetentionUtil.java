package com.company.core.util;

import com.company.core.BlobCleanup;
import com.company.core.dao.Dao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The deletion of a point. A point whose child point reads rows through it hands those rows over
 * to the child, which takes its place in the chain.
 */
public final class RetentionUtil {

    private static final String PARAM_FROM_POINT_ID = "FromPointId";
    private static final String PARAM_TO_POINT_ID = "ToPointId";
    private static final String PARAM_DELETED_STATUS = "DeletedStatus";
    private static final String ID_COLUMN_SUFFIX = "Id";

    private RetentionUtil() {
    }

    /**
     * Deletes the point. When a point has it as parent, that child first takes its parent (and
     * becomes a full point when there is none), the mover moves the rows the child needs (it is
     * given the backup object and the child, null when there is none) and the child takes the
     * point's blobs that it has no own ones for. Then what is left of the point goes, and the blobs
     * that no row refers to any more.
     */
    public static void deletePoint(SessionFactory<?, ?> sessionFactory, PointRow pointRow, BiConsumer<ObjectRow, PointRow> mover) {
        PointDao pointDao = sessionFactory.getDaoFactory().getPointDao();
        ObjectRow objectRow = pointDao.getObject(pointRow);
        PointRow childPointRow = pointDao.getChild(pointRow);
        if (Objects.nonNull(childPointRow)) {
            childPointRow.setParentId(pointRow.getParentId());
            if (!pointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
                childPointRow.setType(BackupType.FULL);
            }
            pointDao.update(childPointRow);
        }
        mover.accept(objectRow, childPointRow);
        if (Objects.nonNull(childPointRow)) {
            sessionFactory.getDaoFactory().getFileDao().moveBlobs(pointRow, childPointRow);
        }
        pointDao.delete(pointRow);
        BlobCleanup.cleanup(sessionFactory);
        sessionFactory.info("Point {} has been deleted{}", pointRow.getId(),
                Objects.nonNull(childPointRow) ? ", its rows went to point " + childPointRow.getId() : "");
    }

    /**
     * Moves the rows of the class from one point to the other: their point column (at
     * pointIdIndex) changes, their ids (at idIndex) stay, so what refers to them still does.
     */
    public static <R extends Row> void moveItems(SessionFactory<?, ?> sessionFactory, PointRow fromPointRow, PointRow toPointRow,
                                                 Class<R> rowClass, int idIndex, int pointIdIndex) {
        R row = RowUtils.newRow(rowClass);
        String pointColumn = SqlUtils.quote(row.getColumnNames()[pointIdIndex]);
        int count = sessionFactory.getDaoFactory().getSystemDao().update("UPDATE " + SqlUtils.quote(row.getTableName())
                        + " SET " + pointColumn + " = :" + PARAM_TO_POINT_ID + " WHERE " + pointColumn + " = :" + PARAM_FROM_POINT_ID,
                new MapSqlParameterSource(PARAM_FROM_POINT_ID, fromPointRow.getId()).addValue(PARAM_TO_POINT_ID, toPointRow.getId()));
        sessionFactory.debug("{} \"{}\"-rows (by {}) moved from point {} to point {}", count, row.getTableName(),
                row.getColumnNames()[idIndex], fromPointRow.getId(), toPointRow.getId());
    }

    /**
     * Leaves the point one row of each object, the newest (the greatest id): older rows of an
     * object in the same point, as a move brings them, are deleted. An object is told by its id
     * columns (the columns whose names end in "Id", but the row's own id and point); where they
     * differ, both rows stay, which the recursive reads settle by the newest one. When the point
     * has no parent, the rows with the DELETE status are deleted too, since nothing older is left
     * for them to hide.
     */
    public static <R extends Row> void cleanupDuplicatedRows(SessionFactory<?, ?> sessionFactory, PointRow toPointRow, Dao<R> dao,
                                                             Class<R> rowClass, int idIndex, int pointIdIndex, int statusIndex) {
        R row = dao.getEmptyRow();
        String[] columnNames = row.getColumnNames();
        String table = SqlUtils.quote(row.getTableName());
        String idColumn = SqlUtils.quote(columnNames[idIndex]);
        String pointColumn = SqlUtils.quote(columnNames[pointIdIndex]);
        Set<String> identity = new LinkedHashSet<>();
        for (int i = 0; i < columnNames.length; i++) {
            IndexDefinition commonIndex = row.getCommonIndexes()[i];
            if (i != idIndex && i != pointIdIndex && (columnNames[i].endsWith(ID_COLUMN_SUFFIX)
                    || commonIndex == IndexDefinition.EXTERNAL_ID || commonIndex == IndexDefinition.REFERENCE_EXTERNAL_ID)) {
                identity.add(SqlUtils.quote(columnNames[i]));
            }
        }
        MapSqlParameterSource params = new MapSqlParameterSource(PARAM_TO_POINT_ID, toPointRow.getId());
        int count = identity.isEmpty() ? 0 : sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + table + " WHERE " + pointColumn + " = :"
                + PARAM_TO_POINT_ID + " AND " + idColumn + " NOT IN (SELECT MAX(" + idColumn + ") FROM " + table + " WHERE "
                + pointColumn + " = :" + PARAM_TO_POINT_ID + " GROUP BY " + String.join(", ", identity) + ")", params);
        if (!toPointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
            count += sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + table + " WHERE " + pointColumn + " = :"
                            + PARAM_TO_POINT_ID + " AND " + SqlUtils.quote(columnNames[statusIndex]) + " = :" + PARAM_DELETED_STATUS,
                    params.addValue(PARAM_DELETED_STATUS, Status.DELETE.name()));
        }
        sessionFactory.debug("{} older \"{}\"-rows ({}) cleaned up in point {}", count, row.getTableName(), rowClass.getSimpleName(),
                toPointRow.getId());
    }
}
