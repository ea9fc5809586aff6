/*
 * Describes the Points table of seven columns: point id, backup object id, backup type, program
 * version, parent point id, creation time and completion flag. As in the other row classes, static
 * arrays give each column's name, class, JDBC type, nullability and index definition by position,
 * the overridden getters return them to AbstractRow, and the typed accessors read and write the
 * row's value array through the index constants. The parent column is the only nullable one, which
 * is how a full point is told apart from an incremental one.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One recovery point: a run of a backup (or a copy of one) of one backup object. An incremental
 * point names its parent point in column 4, so a point with that column set has a parent; the
 * point and its parents form the chain its rows are read through. A point is complete once its run
 * has finished.
 */
public class PointRow extends AbstractRow {

    private static final long serialVersionUID = 4790915386210846370L;

    public static final int ID_INDEX = 0;
    public static final int OBJECT_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int VERSION_INDEX = 3;
    /**
     * Fixed at 4. Callers test pointRow.hasValue(PARENT_ID_INDEX) to know whether the point has a
     * parent.
     */
    public static final int PARENT_ID_INDEX = 4;
    public static final int CREATED_INDEX = 5;
    public static final int COMPLETE_INDEX = 6;
    /**
     * Seven, the length of COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES and of
     * the value array the constructor allocates; inserting a column in the middle would move every
     * index after it, so a new column goes at the end, at position 7.
     */
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final String ID_SUFFIX = "PT";
    public static final String TABLE_NAME = "Points";

    public static final String ID_COLUMN_NAME = "PointId";
    public static final String OBJECT_ID_COLUMN_NAME = "ObjectId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String VERSION_COLUMN_NAME = "Version";
    public static final String PARENT_ID_COLUMN_NAME = "ParentPointId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String COMPLETE_COLUMN_NAME = "Complete";

    public static final String[] COLUMN_NAMES = { ID_COLUMN_NAME, OBJECT_ID_COLUMN_NAME, TYPE_COLUMN_NAME, VERSION_COLUMN_NAME,
            PARENT_ID_COLUMN_NAME, CREATED_COLUMN_NAME, COMPLETE_COLUMN_NAME };

    /**
     * The type column holds a BackupType but is declared CHAR in COLUMN_TYPES; the created column
     * holds a Timestamp declared TIMESTAMP.
     */
    public static final Class<?>[] COLUMN_CLASSES = { String.class, String.class, BackupType.class, String.class, String.class,
            Timestamp.class, boolean.class };

    public static final JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.BOOLEAN };

    public static final int[] PRIMARY_INDEXES = { ID_INDEX };

    /**
     * The parent is absent on full points.
     */
    public static final int[] NULLABLE_INDEXES = { PARENT_ID_INDEX };

    /**
     * Six indexes, everything but 4; together with NULLABLE_INDEXES they cover 0 to 6 once each,
     * so only the parent may be null.
     */
    public static final int[] NOT_NULL_INDEXES = { ID_INDEX, OBJECT_ID_INDEX, TYPE_INDEX, VERSION_INDEX, CREATED_INDEX, COMPLETE_INDEX };

    /**
     * Only the id column carries a definition; the object id and parent id columns have none here.
     */
    public static final IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, null, null, null, null, null, null };

    public PointRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setObjectId(String objectId) {
        setColumnValue(OBJECT_ID_INDEX, objectId);
    }

    public String getObjectId() {
        return (String) getGenericColumnValue(OBJECT_ID_INDEX);
    }

    public void setType(BackupType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public BackupType getType() {
        return (BackupType) getGenericColumnValue(TYPE_INDEX);
    }

    /**
     * The version of the program that made the point.
     */
    public void setVersion(String version) {
        setColumnValue(VERSION_INDEX, version);
    }

    public String getVersion() {
        return (String) getGenericColumnValue(VERSION_INDEX);
    }

    /**
     * Leave it null for a full point; a set parent id is what callers take as the link to the
     * parent point in the chain.
     */
    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return (String) getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    /**
     * Set once the run that makes the point has finished; the column is not nullable, so a new
     * point needs false here rather than null.
     */
    public void setComplete(Boolean complete) {
        setColumnValue(COMPLETE_INDEX, complete);
    }

    @Override
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    @Override
    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    @Override
    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    @Override
    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public PointRow newInstance() {
        return new PointRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
