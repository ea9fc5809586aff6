/*
 * Describes the PointAttributes table: each row ties one AttributeCode and its long value to a
 * point through the point id column, under its own attribute id. Static arrays give, by column
 * position, the names, Java classes, JDBC types, nullability and index definitions that the
 * overridden getters return to AbstractRow, and the setters write the row's value array through
 * the same index constants.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * A number recorded for a point, such as how many sites it holds.
 */
public class PointAttributeRow extends AbstractRow {

    private static final long serialVersionUID = 3163224436101569218L;

    public static final int ID_INDEX = 0;
    public static final int POINT_ID_INDEX = 1;
    public static final int CODE_INDEX = 2;
    public static final int LONG_VALUE_INDEX = 3;
    /**
     * Four columns, matching the length of every per-column array and of the value array the
     * constructor creates.
     */
    public static final int TOTAL_COLUMN_COUNT = 4;

    public static final String ID_SUFFIX = "PA";
    public static final String TABLE_NAME = "PointAttributes";

    public static final String ID_COLUMN_NAME = "AttributeId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CODE_COLUMN_NAME = "Code";
    public static final String LONG_VALUE_COLUMN_NAME = "LongValue";

    public static final String[] COLUMN_NAMES = { ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CODE_COLUMN_NAME, LONG_VALUE_COLUMN_NAME };

    /**
     * The code column holds an AttributeCode in the row while COLUMN_TYPES declares it CHAR, and
     * the value column holds a Long declared BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = { String.class, String.class, AttributeCode.class, Long.class };

    public static final JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.BIGINT };

    public static final int[] PRIMARY_INDEXES = { ID_INDEX };

    public static final int[] NULLABLE_INDEXES = { };

    /**
     * All four columns are listed and NULLABLE_INDEXES is empty, so an attribute row needs an id,
     * a point, a code and a value; a null passed to setLongValue does not meet this rule.
     */
    public static final int[] NOT_NULL_INDEXES = { ID_INDEX, POINT_ID_INDEX, CODE_INDEX, LONG_VALUE_INDEX };

    /**
     * POINT_ID sits at position 1, the point id column, so that column carries its own definition
     * besides the internal id on the id column.
     */
    public static final IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.POINT_ID, null, null };

    public PointAttributeRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public void setCode(AttributeCode code) {
        setColumnValue(CODE_INDEX, code);
    }

    public void setLongValue(Long longValue) {
        setColumnValue(LONG_VALUE_INDEX, longValue);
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
    public PointAttributeRow newInstance() {
        return new PointAttributeRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
