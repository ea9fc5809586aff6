/*
 * Describes the Drives table to the row framework as parallel arrays indexed by the *_INDEX
 * constants: column names, Java classes, JDBC types, key, nullability and common indexes. Typed
 * accessors read and write the inherited value array. Each AbstractRow override returns one of
 * these static arrays, so all instances share them. A new column needs an entry at the same
 * position in every per-column array, a larger TOTAL_COLUMN_COUNT, and a place in exactly one of
 * the nullable and not-null lists.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Row for table Drives: one drive (document library) as a point holds it. The used size is not
 * kept up to date by the backup; OneDriveUtil.recalculateSize sets it from the files the point
 * holds.
 */
public class DriveRow extends AbstractRow {

    private static final long serialVersionUID = -6437305462409325412L;

    /**
     * Positions 0 to 13 in the value array. COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and
     * COMMON_INDEXES follow the same order: index 10, for example, gives UsedSize, Long, BIGINT
     * and no common index.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int DRIVE_TYPE_INDEX = 3;
    public static final int RELATIONSHIP_INDEX = 4;
    public static final int OWNER_NAME_INDEX = 5;
    public static final int WEB_URL_INDEX = 6;
    public static final int CREATED_INDEX = 7;
    public static final int MODIFIED_INDEX = 8;
    public static final int TOTAL_SIZE_INDEX = 9;
    public static final int USED_SIZE_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;
    public static final int CHECKSUM_INDEX = 12;
    public static final int STATUS_INDEX = 13;
    /**
     * Length of each per-column array and of the value array the constructor allocates, so it must
     * stay one past the last index (13 + 1).
     */
    public static final int TOTAL_COLUMN_COUNT = 14;

    public static final String ID_SUFFIX = "DR";

    public static final String TABLE_NAME = "Drives";

    public static final String ID_COLUMN_NAME = "DriveId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DRIVE_TYPE_COLUMN_NAME = "DriveType";
    public static final String RELATIONSHIP_COLUMN_NAME = "Relationship";
    public static final String OWNER_NAME_COLUMN_NAME = "OwnerName";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String TOTAL_SIZE_COLUMN_NAME = "TotalSize";
    public static final String USED_SIZE_COLUMN_NAME = "UsedSize";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    /**
     * Listed in index order; a name at the wrong position would label another column's value.
     */
    public static final String[] COLUMN_NAMES = new String[]{ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME,
            DRIVE_TYPE_COLUMN_NAME, RELATIONSHIP_COLUMN_NAME, OWNER_NAME_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_COLUMN_NAME,
            MODIFIED_COLUMN_NAME, TOTAL_SIZE_COLUMN_NAME, USED_SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME,
            STATUS_COLUMN_NAME};

    /**
     * Relationship and Status hold enum values rather than strings, Created and Modified hold
     * Timestamps, and both sizes hold Longs; the getters cast to these classes.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[]{String.class, String.class, String.class, String.class,
            DriveRelationship.class, String.class, String.class, Timestamp.class, Timestamp.class, Long.class, Long.class,
            String.class, String.class, Status.class};

    /**
     * Both enum columns map to CHAR, both sizes to BIGINT and the two dates to TIMESTAMP; all
     * other columns are VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP,
            JDBCType.BIGINT, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    /**
     * The primary key is the internal DriveId alone, not ExternalDriveId.
     */
    public static final int[] PRIMARY_INDEXES = new int[]{ID_INDEX};

    /**
     * What Graph may leave out of a drive: its type, owner, URL, dates and sizes.
     */
    public static final int[] NULLABLE_INDEXES = new int[]{DRIVE_TYPE_INDEX, OWNER_NAME_INDEX, WEB_URL_INDEX, CREATED_INDEX,
            MODIFIED_INDEX, TOTAL_SIZE_INDEX, USED_SIZE_INDEX};

    /**
     * Complements NULLABLE_INDEXES: the two lists together name each of the 14 positions exactly
     * once.
     */
    public static final int[] NOT_NULL_INDEXES = new int[]{ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, RELATIONSHIP_INDEX,
            POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * One entry per column: the internal id, external id, point id, checksum and status carry
     * shared index definitions, while the nine columns from Name to UsedSize (positions 2 to 10)
     * carry null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[]{IndexDefinition.INTERNAL_ID,
            IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID,
            IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    public DriveRow() {
        // Every column starts null, the not-null ones included, until their setters run.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        // The cast matches COLUMN_CLASSES at this position. A value of another type stored through
        // the inherited setColumnValue would fail here with ClassCastException.
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setDriveType(String driveType) {
        setColumnValue(DRIVE_TYPE_INDEX, driveType);
    }

    public void setRelationship(DriveRelationship relationship) {
        setColumnValue(RELATIONSHIP_INDEX, relationship);
    }

    public void setOwnerName(String ownerName) {
        setColumnValue(OWNER_NAME_INDEX, ownerName);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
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
     * The drive's quota.
     */
    public void setTotalSize(Long totalSize) {
        setColumnValue(TOTAL_SIZE_INDEX, totalSize);
    }

    /**
     * The size of the drive's files.
     */
    public void setUsedSize(Long usedSize) {
        setColumnValue(USED_SIZE_INDEX, usedSize);
    }

    public Long getUsedSize() {
        // Null until a size is set, since the column is nullable.
        return (Long) getGenericColumnValue(USED_SIZE_INDEX);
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
        // Returns the shared static array itself, so writing into it would change the description
        // of every DriveRow.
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
    public DriveRow newInstance() {
        // A fresh row with all 14 columns null, for the framework to fill.
        return new DriveRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
