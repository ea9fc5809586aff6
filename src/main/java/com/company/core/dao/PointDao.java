/*
 * Reads and writes the points and the backup objects they belong to, with an inner DAO for object
 * rows that shares the point DAO's session factory. A point's chain is built one parent query at a
 * time, which FileDao uses to find blobs held by parents. Deleting a point first clears the rows
 * of every table whose column the database catalog marks as a point column, then the point row,
 * then its blob folder, and finally its object once no point of it is left.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.row.IndexDefinition;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The points of the repository and the backup objects they belong to.
 */
public class PointDao extends AbstractDao<PointRow> {

    private static final String PARAM_POINT_ID = "PointId";
    private static final String PARAM_SCHEMA = "Schema";
    private static final String PARAM_ROLE = "Role";
    /**
     * Schema searched in the catalog for point columns when a point is deleted.
     */
    private static final String SCHEMA = "PUBLIC";

    /**
     * Reads and writes the object rows; it has no session factory until setSessionFactory hands it
     * the point DAO's.
     */
    private final AbstractDao<ObjectRow> objectDao = new AbstractDao<ObjectRow>(null) {
    };

    public PointDao() {
        super(null);
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        super.setSessionFactory(sessionFactory);
        objectDao.setSessionFactory(sessionFactory);
    }

    /**
     * A filter with only the id set, so the other null columns do not restrict the match.
     */
    public PointRow get(String pointId) {
        PointRow filter = new PointRow();
        filter.setId(pointId);
        return get(filter);
    }

    /**
     * The point's id followed by the ids of its parent, its parent's parent and so on.
     */
    public List<String> getAllParentIds(String pointId) {
        List<String> ids = new ArrayList<>();
        // The walk stops at a missing parent id or at an id already collected, so parent ids that
        // loop end the chain: A with parent B and B with parent A gives [A, B]. An unknown point
        // still yields its own id alone.
        for (String id = pointId; Objects.nonNull(id) && !ids.contains(id); id = getParentId(id)) {
            ids.add(id);
        }
        return ids;
    }

    private String getParentId(String pointId) {
        List<String> parentIds = getTemplate().queryForList("SELECT " + SqlUtils.quote(PointRow.PARENT_ID_COLUMN_NAME) + " FROM "
                        + SqlUtils.quote(PointRow.TABLE_NAME) + " WHERE " + SqlUtils.quote(PointRow.ID_COLUMN_NAME) + " = :" + PARAM_POINT_ID,
                new MapSqlParameterSource(PARAM_POINT_ID, pointId), String.class);
        // A point with no row and a point whose parent column is null both give null, ending the
        // chain.
        return parentIds.isEmpty() ? null : parentIds.get(0);
    }

    /**
     * The newest complete point of the object, or null.
     */
    public PointRow getLastPoint(ObjectRow objectRow) {
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        filter.setComplete(true);
        // Only complete points of the object match; descending order with a limit of one keeps the
        // first of them.
        return get(filter, DaoCriteria.newBuilder().setOrder(Ordering.DESC).setLimit(1).build());
    }

    /**
     * The point whose parent the point is, or null.
     */
    public PointRow getChild(PointRow pointRow) {
        PointRow filter = new PointRow();
        filter.setParentId(pointRow.getId());
        // When several points have this parent, only the first match is returned.
        return get(filter);
    }

    /**
     * Writes every column of the point.
     */
    public void update(PointRow pointRow) {
        // Every column but the id is written, and the id picks the row to change.
        update(Collections.singletonList(pointRow), DaoCriteria.newBuilder()
                .setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.OBJECT_ID_INDEX, PointRow.TYPE_INDEX,
                        PointRow.VERSION_INDEX, PointRow.PARENT_ID_INDEX, PointRow.CREATED_INDEX, PointRow.COMPLETE_INDEX))
                .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX))
                .build());
    }

    public ObjectRow getObject(PointRow pointRow) {
        ObjectRow filter = new ObjectRow();
        filter.setId(pointRow.getObjectId());
        return objectDao.get(filter);
    }

    /**
     * The backup object with the external id (the point name its backups give), or null.
     */
    public ObjectRow getObjectByExternalId(String externalId) {
        ObjectRow filter = new ObjectRow();
        filter.setExternalId(externalId);
        return objectDao.get(filter);
    }

    public void saveObject(ObjectRow objectRow) {
        objectDao.save(objectRow);
    }

    public void updateObject(ObjectRow objectRow) {
        // Only the external id and the name change; the object's id picks the row.
        objectDao.update(Collections.singletonList(objectRow), DaoCriteria.newBuilder()
                .setModifyColumns(RowUtils.buildColumns(ObjectRow.class, ObjectRow.EXTERNAL_ID_INDEX, ObjectRow.NAME_INDEX))
                .setFilterColumns(RowUtils.buildColumns(ObjectRow.class, ObjectRow.ID_INDEX))
                .build());
    }

    /**
     * Deletes what is left of the point: its rows in every table with a point column, the point
     * itself with its own blobs, and its backup object when no other point of it is left.
     */
    public void delete(PointRow pointRow) {
        MapSqlParameterSource params = new MapSqlParameterSource(PARAM_POINT_ID, pointRow.getId());
        // A point column is one whose REMARKS equal the name of the POINT_ID role; a table whose
        // column lacks that remark keeps its rows.
        List<Map<String, Object>> pointColumns = getTemplate().queryForList("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE TABLE_SCHEMA = :" + PARAM_SCHEMA + " AND REMARKS = :" + PARAM_ROLE,
                new MapSqlParameterSource(PARAM_SCHEMA, SCHEMA).addValue(PARAM_ROLE, IndexDefinition.POINT_ID.name()));
        for (Map<String, Object> pointColumn : pointColumns) {
            // Table and column names come from the catalog and are quoted; the point id is bound
            // as a parameter.
            int count = getTemplate().update("DELETE FROM " + SqlUtils.quote((String) pointColumn.get("TABLE_NAME")) + " WHERE "
                    + SqlUtils.quote((String) pointColumn.get("COLUMN_NAME")) + " = :" + PARAM_POINT_ID, params);
            getSessionFactory().debug("{} rows of \"{}\" deleted with point {}", count, pointColumn.get("TABLE_NAME"), pointRow.getId());
        }
        getTemplate().update("DELETE FROM " + SqlUtils.quote(PointRow.TABLE_NAME) + " WHERE "
                + SqlUtils.quote(PointRow.ID_COLUMN_NAME) + " = :" + PARAM_POINT_ID, params);
        // Removes the whole blob folder of the point, including blobs it took over from its
        // parents as links or copies.
        getSessionFactory().getDaoFactory().getFileDao().deleteBlobs(pointRow);

        PointRow filter = new PointRow();
        filter.setObjectId(pointRow.getObjectId());
        // Checked after the point's own row is gone, so an empty result means no other point of
        // the object remains.
        if (getRows(filter).isEmpty()) {
            ObjectRow objectRow = getObject(pointRow);
            if (Objects.nonNull(objectRow)) {
                getTemplate().update("DELETE FROM " + SqlUtils.quote(ObjectRow.TABLE_NAME) + " WHERE "
                                + SqlUtils.quote(ObjectRow.ID_COLUMN_NAME) + " = :" + ObjectRow.ID_COLUMN_NAME,
                        new MapSqlParameterSource(ObjectRow.ID_COLUMN_NAME, objectRow.getId()));
            }
        }
    }
}
