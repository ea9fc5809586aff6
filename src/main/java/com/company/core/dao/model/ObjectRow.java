/*
 * Describes the Objects table for the row framework: a row of three text columns (internal id,
 * external id, name), with static arrays that give each column's name, Java class, JDBC type,
 * nullability and index definition by position. The overridden getters hand those shared arrays to
 * AbstractRow, and the typed setters and getters read and write the row's value array through the
 * index constants. Every array must therefore keep the same column order as ID_INDEX,
 * EXTERNAL_ID_INDEX and NAME_INDEX.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * The thing a backup protects, such as a top-level site: the points of one backup object form its
 * chains of points. The external id is the point name the backup handler gives it and stays the
 * same from run to run; the name is the one shown to the user and follows the source.
 */
public class ObjectRow extends AbstractRow {

    private static final long serialVersionUID = -2209530845316962447L;

    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    /**
     * Equals the length of each per-column array and sizes the value array the constructor
     * allocates; a new column needs a new index here and an entry at that position in every array.
     */
    public static final int TOTAL_COLUMN_COUNT = 3;

    public static final String ID_SUFFIX = "OB";
    public static final String TABLE_NAME = "Objects";

    public static final String ID_COLUMN_NAME = "ObjectId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalObjectId";
    public static final String NAME_COLUMN_NAME = "Name";

    public static final String[] COLUMN_NAMES = { ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME };

    public static final Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class };

    public static final JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR };

    public static final int[] PRIMARY_INDEXES = { ID_INDEX };

    /**
     * Empty, while NOT_NULL_INDEXES lists 0, 1 and 2, so between the two lists each column index
     * appears exactly once and no column of an object may be left null.
     */
    public static final int[] NULLABLE_INDEXES = { };

    public static final int[] NOT_NULL_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX };

    /**
     * One entry per column in column order; the name column has null, so only the two id columns
     * carry a definition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null };

    public ObjectRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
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
    public ObjectRow newInstance() {
        return new ObjectRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
