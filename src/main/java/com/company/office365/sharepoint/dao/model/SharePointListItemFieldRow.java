/*
 * Holds one stored list item field as a seven-slot value array. The field value is kept as text
 * together with the owning list item id, an external list column id, the field name and a class
 * name string. Static parallel arrays addressed by the _INDEX constants describe the table: names,
 * String classes, VARCHAR types, the primary key, a not-null rule covering all seven slots and the
 * per-slot common indexes. The setters and getters read and write slots through the inherited
 * column-value methods, and me() or newInstance() create fresh empty rows.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class SharePointListItemFieldRow extends AbstractRow {
    private static final long serialVersionUID = -6416886156117301349L;

    /**
     * Slot positions that every parallel array follows. TOTAL_COLUMN_COUNT equals the slot count
     * of seven, and a new column must be added to each array at the same position.
     */
    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    public static final int EXTERNAL_LIST_COLUMN_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    /**
     * ClassName and Value are both plain String slots. This class stores and returns them
     * unchanged and does not parse Value according to ClassName.
     */
    public static final int CLASS_NAME_INDEX = 4;
    public static final int VALUE_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, EXTERNAL_LIST_COLUMN_ID_INDEX, NAME_INDEX, CLASS_NAME_INDEX, VALUE_INDEX, POINT_ID_INDEX};
    public static final String ID_SUFFIX = "LF";

    public static final String TABLE_NAME = "SharePointListItemFields";

    public static final String ID_COLUMN_NAME = "FieldId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String EXTERNAL_LIST_COLUMN_ID_COLUMN_NAME = "ExternalListColumnId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String CLASS_NAME_COLUMN_NAME = "ClassName";
    public static final String VALUE_COLUMN_NAME = "Value";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, EXTERNAL_LIST_COLUMN_ID_COLUMN_NAME, NAME_COLUMN_NAME, CLASS_NAME_COLUMN_NAME, VALUE_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * All seven slots are String with VARCHAR, so each getter's cast succeeds as long as only the
     * typed setters wrote the row.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    public static final int[] NULLABLE_INDEXES = new int[]{};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, EXTERNAL_LIST_COLUMN_ID_INDEX, NAME_INDEX, CLASS_NAME_INDEX, VALUE_INDEX, POINT_ID_INDEX};
    /**
     * INTERNAL_ID sits at position 0 and POINT_ID at position 6, with null for the five slots in
     * between that have no common index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, null, null, null, null, null, IndexDefinition.POINT_ID};

    /**
     * Starts with seven empty slots; the id and every other column are filled only through the
     * setters.
     */
    public SharePointListItemFieldRow(){
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setListItemId(String listItemId) {
        setColumnValue(LIST_ITEM_ID_INDEX, listItemId);
    }

    public String getListItemId() {
        return (String) getGenericColumnValue(LIST_ITEM_ID_INDEX);
    }

    public void setExternalListColumnId(String externalListColumnId) {
        setColumnValue(EXTERNAL_LIST_COLUMN_ID_INDEX, externalListColumnId);
    }

    public String getExternalListColumnId() {
        return (String) getGenericColumnValue(EXTERNAL_LIST_COLUMN_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setClassName(String className) {
        setColumnValue(CLASS_NAME_INDEX, className);
    }

    public String getClassName() {
        return (String) getGenericColumnValue(CLASS_NAME_INDEX);
    }

    public void setValue(String value) {
        setColumnValue(VALUE_INDEX, value);
    }

    public String getValue() {
        return (String) getGenericColumnValue(VALUE_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public SharePointListItemFieldRow newInstance(){
        return me();
    }

    /**
     * Returns "LF", the suffix constant of this row class.
     */
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemFieldRow me(){
        return new SharePointListItemFieldRow();
    }
}
