package com.company.product.row;

import com.company.core.data.SessionFactory;

import java.io.Serializable;
import java.sql.JDBCType;

/**
 * A table row as the DAO layer sees it: the table's metadata (name, column names, JDBC types,
 * classes, primary, nullable and not-null column indexes, the {@link IndexDefinition} of each
 * column) and access to every column value by index or by its common index.
 */
public interface Row extends Serializable {

    String getTableName();

    String[] getColumnNames();

    JDBCType[] getColumnTypes();

    Class<?>[] getClasses();

    int[] getPrimaryIndexes();

    int[] getNullableIndexes();

    int[] getNotNullIndexes();

    /**
     * One entry per column, null for a column without a common role.
     */
    IndexDefinition[] getCommonIndexes();

    /**
     * A new empty row of the same class.
     */
    Row newInstance();

    /**
     * Ends every id generated for rows of this class.
     */
    String getIdSuffix();

    Object getGenericColumnValue(int index);

    /**
     * The value of the column with this common index, or null when the row has no such column.
     */
    Object getGenericColumnValue(IndexDefinition indexDefinition);

    /**
     * The text of the column with this common index, or null when the column is absent or empty.
     */
    String getStringColumnValue(IndexDefinition indexDefinition);

    void setColumnValue(int index, Object value);

    void setColumnValue(IndexDefinition indexDefinition, Object value);

    boolean hasValue(int index);

    /**
     * Sets the INTERNAL_ID column to a new unique id. Ids sort as strings in the order they were
     * generated, in this run and across runs, so the greatest id of an object is its newest row.
     */
    void generateId(SessionFactory<?, ?> sessionFactory);
}
