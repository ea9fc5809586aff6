package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * Row for table DriveItems: a folder or file of a drive as a point holds it, the content of a file
 * being its blob. The drive's root folder has a row of its own, marked as root; the items at the
 * top of the drive have it as parent. An item is told by its external id together with the
 * external id of its drive; its parent is named by external id, so a row stays right when its
 * parent gets a new row.
 */
public class DriveItemRow extends AbstractRow {

    private static final long serialVersionUID = 5290466380743718259L;

    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EXTERNAL_DRIVE_ID_INDEX = 2;
    public static final int EXTERNAL_PARENT_ID_INDEX = 3;
    public static final int NAME_INDEX = 4;
    public static final int SIZE_INDEX = 5;
    public static final int CREATED_INDEX = 6;
    public static final int MODIFIED_INDEX = 7;
    public static final int E_TAG_INDEX = 8;
    public static final int C_TAG_INDEX = 9;
    public static final int MIME_TYPE_INDEX = 10;
    public static final int WEB_URL_INDEX = 11;
    public static final int CONTAINER_INDEX = 12;
    public static final int ROOT_INDEX = 13;
    public static final int POINT_ID_INDEX = 14;
    public static final int CHECKSUM_INDEX = 15;
    public static final int STATUS_INDEX = 16;
    public static final int TOTAL_COLUMN_COUNT = 17;

    public static final String ID_SUFFIX = "DI";

    public static final String TABLE_NAME = "DriveItems";

    public static final String ID_COLUMN_NAME = "DriveItemId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalDriveItemId";
    public static final String EXTERNAL_DRIVE_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String E_TAG_COLUMN_NAME = "ETag";
    public static final String C_TAG_COLUMN_NAME = "CTag";
    public static final String MIME_TYPE_COLUMN_NAME = "MimeType";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CONTAINER_COLUMN_NAME = "Container";
    public static final String ROOT_COLUMN_NAME = "Root";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_DRIVE_ID_COLUMN_NAME,
            EXTERNAL_PARENT_ID_COLUMN_NAME, NAME_COLUMN_NAME, SIZE_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME,
            E_TAG_COLUMN_NAME, C_TAG_COLUMN_NAME, MIME_TYPE_COLUMN_NAME, WEB_URL_COLUMN_NAME, CONTAINER_COLUMN_NAME,
            ROOT_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};

    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, String.class,
            String.class, Long.class, Timestamp.class, Timestamp.class, String.class, String.class, String.class, String.class,
            boolean.class, boolean.class, String.class, String.class, Status.class};

    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};

    /**
     * The root has no parent; folders have no MIME type; Graph may leave out the tags, dates and
     * URL.
     */
    public static final int[] NULLABLE_INDEXES = new int[]{EXTERNAL_PARENT_ID_INDEX, SIZE_INDEX, CREATED_INDEX, MODIFIED_INDEX,
            E_TAG_INDEX, C_TAG_INDEX, MIME_TYPE_INDEX, WEB_URL_INDEX};

    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, NAME_INDEX,
            CONTAINER_INDEX, ROOT_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * The drive's external id is the reference of each item: the recursive reads tell items by it
     * together with their own external id.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID,
            IndexDefinition.EXTERNAL_ID, IndexDefinition.REFERENCE_EXTERNAL_ID, null, null, null, null, null, null, null, null,
            null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    public DriveItemRow() {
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

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setExternalDriveId(String externalDriveId) {
        setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
    }

    public String getExternalDriveId() {
        return (String) getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
    }

    public void setExternalParentId(String externalParentId) {
        setColumnValue(EXTERNAL_PARENT_ID_INDEX, externalParentId);
    }

    public String getExternalParentId() {
        return (String) getGenericColumnValue(EXTERNAL_PARENT_ID_INDEX);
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

    /**
     * The entity tag in the form the SharePoint list items keep theirs, so a file is matched with
     * its list item by it.
     */
    public void setETag(String eTag) {
        setColumnValue(E_TAG_INDEX, eTag);
    }

    public String getETag() {
        return (String) getGenericColumnValue(E_TAG_INDEX);
    }

    /**
     * The content tag, which changes only with the content of a file.
     */
    public void setCTag(String cTag) {
        setColumnValue(C_TAG_INDEX, cTag);
    }

    public String getCTag() {
        return (String) getGenericColumnValue(C_TAG_INDEX);
    }

    public void setMimeType(String mimeType) {
        setColumnValue(MIME_TYPE_INDEX, mimeType);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
    }

    public void setContainer(Boolean container) {
        setColumnValue(CONTAINER_INDEX, container);
    }

    /**
     * Whether the item is a folder; an unset value reads as false.
     */
    public boolean isContainer() {
        Object value = getGenericColumnValue(CONTAINER_INDEX);
        return Objects.nonNull(value) && (Boolean) value;
    }

    public void setRoot(Boolean root) {
        setColumnValue(ROOT_INDEX, root);
    }

    /**
     * Whether the item is the root folder of its drive; an unset value reads as false.
     */
    public boolean isRoot() {
        Object value = getGenericColumnValue(ROOT_INDEX);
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

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return (Status) getGenericColumnValue(STATUS_INDEX);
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
    public DriveItemRow newInstance() {
        return new DriveItemRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
