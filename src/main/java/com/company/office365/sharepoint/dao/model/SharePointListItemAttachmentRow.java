/*
 * Describes one stored attachment record as a fixed six-slot value array, with static table
 * metadata beside it: column names, Java classes, JDBC types, key, null rules and per-column index
 * definitions. These arrays are parallel and are all addressed by the _INDEX constants, so
 * position 3 means Size in every one of them. The typed setters and getters write and read a slot
 * through the inherited column-value methods, and the metadata getters return the shared static
 * arrays. New empty rows come from me() or newInstance().
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class SharePointListItemAttachmentRow extends AbstractRow {
    private static final long serialVersionUID = -3364875320076783576L;

    /**
     * Slot positions shared by every parallel array below. TOTAL_COLUMN_COUNT must equal the
     * number of slots, and a new column has to be added to each array at the same position.
     */
    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int SIZE_INDEX = 3;
    public static final int WEB_URL_INDEX = 4;
    public static final int POINT_ID_INDEX = 5;
    public static final int TOTAL_COLUMN_COUNT = 6;

    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, SIZE_INDEX, WEB_URL_INDEX, POINT_ID_INDEX};
    public static final String ID_SUFFIX = "LA";

    public static final String TABLE_NAME = "SharePointListItemAttachments";

    public static final String ID_COLUMN_NAME = "AttachmentId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, NAME_COLUMN_NAME, SIZE_COLUMN_NAME, WEB_URL_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * Size is the only non-String column: it is stored as Long and mapped to BIGINT. The getter
     * casts, so a value of another type stored in that slot fails with ClassCastException when it
     * is read.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, Long.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    /**
     * This list is empty, and NOT_NULL_INDEXES lists all six slots, so no column of this table is
     * declared nullable.
     */
    public static final int[] NULLABLE_INDEXES = new int[]{};
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, SIZE_INDEX, WEB_URL_INDEX, POINT_ID_INDEX};
    /**
     * There is one entry per slot: the id column carries INTERNAL_ID, PointId carries POINT_ID,
     * and null marks a slot with no common index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, null, null, null, null, IndexDefinition.POINT_ID};

    /**
     * Allocates six empty slots with no defaults filled in; columns get values only through the
     * setters.
     */
    public SharePointListItemAttachmentRow(){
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

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return (Long) getGenericColumnValue(SIZE_INDEX);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
    }

    public String getWebUrl() {
        return (String) getGenericColumnValue(WEB_URL_INDEX);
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
    public SharePointListItemAttachmentRow newInstance(){
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemAttachmentRow me(){
        return new SharePointListItemAttachmentRow();
    }
}
