/*
 * Models one stored drive item record, marked @Deprecated, as an eighteen-slot value array, with
 * static table metadata in parallel arrays addressed by the _INDEX constants. Besides the internal
 * id and parent id, it keeps external counterparts of both, the owning list item id, timestamps,
 * size, URLs, a raw object string, a container flag, a checksum and a status. The typed setters
 * and getters write and read slots through the inherited column-value methods. Only isContainer
 * adds logic, turning an unset slot into false. The metadata getters return shared static arrays,
 * and me() or newInstance() give a fresh empty row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

@Deprecated
public class SharePointListItemDriveItemRow extends AbstractRow {
    private static final long serialVersionUID = 2924640749424868928L;

    /**
     * Slot positions for all the parallel arrays. TOTAL_COLUMN_COUNT is eighteen, and
     * COLUMN_INDEXES, COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES, NOT_NULL_INDEXES and
     * COMMON_INDEXES each list their entries in this order.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int PARENT_ID_INDEX = 2;
    public static final int EXTERNAL_PARENT_ID_INDEX = 3;
    public static final int LIST_ITEM_ID_INDEX = 4;
    public static final int NAME_INDEX = 5;
    public static final int DESCRIPTION_INDEX = 6;
    public static final int WEB_URL_INDEX = 7;
    public static final int CREATED_INDEX = 8;
    public static final int MODIFIED_INDEX = 9;
    public static final int C_TAG_INDEX = 10;
    public static final int SIZE_INDEX = 11;
    public static final int WEB_DAV_URL_INDEX = 12;
    public static final int RAW_OBJECT_INDEX = 13;
    public static final int CONTAINER_INDEX = 14;
    public static final int POINT_ID_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;
    public static final int STATUS_INDEX = 17;
    public static final int TOTAL_COLUMN_COUNT = 18;

    public static final int[] COLUMN_INDEXES = new int[]{ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, C_TAG_INDEX, SIZE_INDEX, WEB_DAV_URL_INDEX, RAW_OBJECT_INDEX, CONTAINER_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    public static final String ID_SUFFIX = "SI";

    public static final String TABLE_NAME = "SharePointListItemDriveItems";

    public static final String ID_COLUMN_NAME = "DriveItemId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalDriveItemId";
    public static final String PARENT_ID_COLUMN_NAME = "ParentDriveItemId";
    public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentDriveItemId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String C_TAG_COLUMN_NAME = "CTag";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String WEB_DAV_URL_COLUMN_NAME = "WebDavUrl";
    public static final String RAW_OBJECT_COLUMN_NAME = "RawObject";
    public static final String CONTAINER_COLUMN_NAME = "Container";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, EXTERNAL_PARENT_ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, C_TAG_COLUMN_NAME, SIZE_COLUMN_NAME, WEB_DAV_URL_COLUMN_NAME, RAW_OBJECT_COLUMN_NAME, CONTAINER_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Types differ by slot. Created and Modified are Timestamp mapped to TIMESTAMP, and Size is
     * Long mapped to BIGINT. Container is declared with boolean.class and BOOLEAN, Status uses the
     * Status type with CHAR, and the rest are String with VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, String.class, Long.class, String.class, String.class, boolean.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};
    public static final int[] NULLABLE_INDEXES = new int[]{};
    /**
     * All eighteen slots are listed here and NULLABLE_INDEXES is empty. To meet this rule, a row
     * needs every setter called, including the description and raw object setters.
     */
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, C_TAG_INDEX, SIZE_INDEX, WEB_DAV_URL_INDEX, RAW_OBJECT_INDEX, CONTAINER_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * The internal id at position 0 takes INTERNAL_ID. Four more slots carry common indexes:
     * EXTERNAL_ID at position 1, POINT_ID at 15, CHECKSUM at 16 and STATUS at 17. The thirteen
     * nulls in between mark plain columns.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    /**
     * Allocates eighteen empty slots with no defaults filled in; columns get values only through
     * the setters.
     */
    public SharePointListItemDriveItemRow(){
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    /**
     * The external id sits in its own slot next to the internal id. Only the internal id at
     * position 0 is the primary key, while this slot carries the EXTERNAL_ID common index.
     */
    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return (String) getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setExternalParentId(String externalParentId) {
        setColumnValue(EXTERNAL_PARENT_ID_INDEX, externalParentId);
    }

    public String getExternalParentId() {
        return (String) getGenericColumnValue(EXTERNAL_PARENT_ID_INDEX);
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

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return (String) getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
    }

    public String getWebUrl() {
        return (String) getGenericColumnValue(WEB_URL_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return (Timestamp) getGenericColumnValue(CREATED_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return (Timestamp) getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setCTag(String cTag) {
        setColumnValue(C_TAG_INDEX, cTag);
    }

    public String getCTag() {
        return (String) getGenericColumnValue(C_TAG_INDEX);
    }

    /**
     * Size is a boxed Long, so the setter accepts null even though the slot is in the not-null
     * list.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return (Long) getGenericColumnValue(SIZE_INDEX);
    }

    public void setWebDavUrl(String webDavUrl) {
        setColumnValue(WEB_DAV_URL_INDEX, webDavUrl);
    }

    public String getWebDavUrl() {
        return (String) getGenericColumnValue(WEB_DAV_URL_INDEX);
    }

    public void setRawObject(String rawObject) {
        setColumnValue(RAW_OBJECT_INDEX, rawObject);
    }

    public String getRawObject() {
        return (String) getGenericColumnValue(RAW_OBJECT_INDEX);
    }

    /**
     * Takes a Boolean, so null can be stored here; isContainer below handles that case.
     */
    public void setContainer(Boolean container) {
        setColumnValue(CONTAINER_INDEX, container);
    }

    public boolean isContainer() {
        // Reads the raw slot and checks it for null first, because casting and unboxing a null
        // Boolean would throw NullPointerException. For example, a null slot gives false and
        // Boolean.TRUE gives true.
        Object value = getGenericColumnValue(CONTAINER_INDEX);
        return Objects.nonNull(value) && (Boolean) value;
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Status is stored as the Status object itself, with CHAR declared as its column type. This
     * class does no conversion of its own.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return (Status) getGenericColumnValue(STATUS_INDEX);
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
    public SharePointListItemDriveItemRow newInstance(){
        return me();
    }

    /**
     * Returns "SI", the suffix constant declared for this row class.
     */
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemDriveItemRow me(){
        return new SharePointListItemDriveItemRow();
    }
}
