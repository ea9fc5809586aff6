/*
 * Holds one stored comment record in a seven-slot value array and publishes the matching table
 * metadata as static parallel arrays indexed by the _INDEX constants. Every column, including
 * Type, Text and FullData, is a String mapped to VARCHAR, and all seven are declared not null. The
 * setters and getters read and write slots through the inherited column-value methods. The
 * metadata getters return the same static arrays on each call, so callers share them. Fresh empty
 * rows come from me() or newInstance().
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class SharePointListItemCommentRow extends AbstractRow {
    private static final long serialVersionUID = -4067336687098801486L;

    /**
     * Slot positions used by all the parallel arrays. COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES,
     * NOT_NULL_INDEXES and COMMON_INDEXES must each list seven entries in this order.
     */
    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    /**
     * This is a separate String column with no common index of its own, distinct from ID_INDEX,
     * which is the primary key.
     */
    public static final int LIST_ITEM_COMMENT_UNIQUE_ID_INDEX = 2;
    public static final int TYPE_INDEX = 3;
    public static final int TEXT_INDEX = 4;
    public static final int FULL_DATA_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, LIST_ITEM_COMMENT_UNIQUE_ID_INDEX, TYPE_INDEX, TEXT_INDEX, FULL_DATA_INDEX, POINT_ID_INDEX};
    public static final String ID_SUFFIX = "IC";

    public static final String TABLE_NAME = "SharePointListItemComments";

    public static final String ID_COLUMN_NAME = "CommentId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String LIST_ITEM_COMMENT_UNIQUE_ID_COLUMN_NAME = "ListItemCommentUniqueId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String TEXT_COLUMN_NAME = "Text";
    public static final String FULL_DATA_COLUMN_NAME = "FullData";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, LIST_ITEM_COMMENT_UNIQUE_ID_COLUMN_NAME, TYPE_COLUMN_NAME, TEXT_COLUMN_NAME, FULL_DATA_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * Every column is a String here, so each getter's cast succeeds for any String stored. A
     * non-String value placed in a slot would fail only when it is read back.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    public static final int[] NULLABLE_INDEXES = new int[]{};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, LIST_ITEM_COMMENT_UNIQUE_ID_INDEX, TYPE_INDEX, TEXT_INDEX, FULL_DATA_INDEX, POINT_ID_INDEX};
    /**
     * Position 0 is INTERNAL_ID and position 6 is POINT_ID. The five nulls mark slots with no
     * common index, and the array length must stay seven.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, null, null, null, null, null, IndexDefinition.POINT_ID};

    /**
     * All seven slots start empty, so each setter must run before the row meets the not-null rule
     * declared above.
     */
    public SharePointListItemCommentRow(){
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

    public void setListItemCommentUniqueId(String listItemCommentUniqueId) {
        setColumnValue(LIST_ITEM_COMMENT_UNIQUE_ID_INDEX, listItemCommentUniqueId);
    }

    public String getListItemCommentUniqueId() {
        return (String) getGenericColumnValue(LIST_ITEM_COMMENT_UNIQUE_ID_INDEX);
    }

    public void setType(String type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public String getType() {
        return (String) getGenericColumnValue(TYPE_INDEX);
    }

    public void setText(String text) {
        setColumnValue(TEXT_INDEX, text);
    }

    public String getText() {
        return (String) getGenericColumnValue(TEXT_INDEX);
    }

    public void setFullData(String fullData) {
        setColumnValue(FULL_DATA_INDEX, fullData);
    }

    public String getFullData() {
        return (String) getGenericColumnValue(FULL_DATA_INDEX);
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
    public SharePointListItemCommentRow newInstance(){
        return me();
    }

    /**
     * Returns "IC", the suffix constant of this row class; each row class in this package declares
     * a different one.
     */
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemCommentRow me(){
        return new SharePointListItemCommentRow();
    }
}
