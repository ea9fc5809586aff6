/*
 * Holds one row of the SharePointLists table in the same shape as the list item row: a 16-slot
 * Object array, parallel static tables giving each position its name, Java class, JDBC type and
 * optional shared index kind, and typed accessors that each read or write one slot. It implements
 * no extra interface, and has display name, system flag, external drive id, list info and size
 * columns. newInstance and me return a new row whose slots are all unset.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

public class SharePointListRow extends AbstractRow {

	private static final long serialVersionUID = -8102333267102587404L;
	
	/** index definition */
	public final static int ID_INDEX=0, EXTERNAL_ID_INDEX=1, EXTERNAL_SITE_ID_INDEX=2, NAME_INDEX=3, DISPLAY_NAME_INDEX=4,
			DESCRIPTION_INDEX=5, WEB_URL_INDEX=6, CREATED_INDEX=7, MODIFIED_INDEX=8, SYSTEM_INDEX=9,
			EXTERNAL_DRIVE_ID_INDEX=10, LIST_INFO_INDEX=11, SIZE_INDEX=12, POINT_ID_INDEX=13,
			CHECKSUM_INDEX=14, STATUS_INDEX=15, TOTAL_COLUMN_COUNT=16;
	/**
	 * Positions 0 to 15 with TOTAL_COLUMN_COUNT 16; every parallel array below needs one entry per
	 * position in this order, e.g. SYSTEM_INDEX 9 pairs with "System", Boolean.TYPE and BOOLEAN.
	 */
	public final static int[] COLUMN_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX,
			DESCRIPTION_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, SYSTEM_INDEX, 
			EXTERNAL_DRIVE_ID_INDEX, LIST_INFO_INDEX, SIZE_INDEX, POINT_ID_INDEX,
			CHECKSUM_INDEX, STATUS_INDEX };
	
	/** name definition **/public final static String ID_SUFFIX = "SL", TABLE_NAME = "SharePointLists";
	public final static String ID_COLUMN_NAME="ListId", EXTERNAL_ID_COLUMN_NAME="ExternalListId", EXTERNAL_SITE_ID_COLUMN_NAME="ExternalSiteId",
			NAME_COLUMN_NAME="Name", DISPLAY_NAME_COLUMN_NAME="DisplayName", DESCRIPTION_COLUMN_NAME="Description", WEB_URL_COLUMN_NAME="WebUrl",
			CREATED_COLUMN_NAME="Created", MODIFIED_COLUMN_NAME="Modified", SYSTEM_COLUMN_NAME="System",
			EXTERNAL_DRIVE_ID_COLUMN_NAME="ExternalDriveId", LIST_INFO_COLUMN_NAME="ListInfo", SIZE_COLUMN_NAME="Size", POINT_ID_COLUMN_NAME="PointId",
			CHECKSUM_COLUMN_NAME="Checksum", STATUS_COLUMN_NAME="Status";
	/**
	 * The external id column here is named "ExternalListId", the same name the list item row gives
	 * its EXTERNAL_LIST_ID column, while this table's key column is "ListId".
	 */
	public final static String[] COLUMN_NAMES = { ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, NAME_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME,
			DESCRIPTION_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, SYSTEM_COLUMN_NAME,
			EXTERNAL_DRIVE_ID_COLUMN_NAME, LIST_INFO_COLUMN_NAME, SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME,
			CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME };
	
	/** classes/types */
	public final static Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class, String.class, String.class,
			String.class, Timestamp.class, Timestamp.class, Boolean.TYPE,
			String.class, String.class, Long.class, String.class, String.class, Status.class };
	/**
	 * Aligned position by position with COLUMN_CLASSES: 7 and 8 are timestamps, 12 is BIGINT for
	 * the Long size, and 15 is CHAR for Status.
	 */
	public final static JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
			JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT,
			JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR };
	
	/** indexes */
	public final static int[] PRIMARY_INDEXES = { ID_INDEX };
	/**
	 * Empty; NOT_NULL_INDEXES below covers all 16 positions, so no column is declared nullable.
	 */
	public final static int[] NULLABLE_INDEXES = { };
	public final static int[] NOT_NULL_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX,
			WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, SYSTEM_INDEX,
			EXTERNAL_DRIVE_ID_INDEX, LIST_INFO_INDEX, SIZE_INDEX, POINT_ID_INDEX,
			CHECKSUM_INDEX, STATUS_INDEX };
	/**
	 * Only positions 0, 1, 13, 14 and 15 carry a shared index kind; unlike the list item row there
	 * is no REFERENCE_EXTERNAL_ID entry, and the array still needs 16 slots.
	 */
	public final static IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null,
			null, null, null, IndexDefinition.POINT_ID,
			IndexDefinition.CHECKSUM, IndexDefinition.STATUS };

	public SharePointListRow() {
		// The null-filled array means each getter returns null, and isSystem false, until a value
		// is set.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		this.setColumnValue(ID_INDEX, id);
	}
	public String getId() {
		return (String)this.getGenericColumnValue(ID_INDEX);
	}
	
	public void setExternalId(String externalId) {
		this.setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}
	public String getExternalId() {
		return (String)this.getGenericColumnValue(EXTERNAL_ID_INDEX);
	}

	public void setExternalSiteId(String externalSiteId) {
		this.setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
	}
	public String getExternalSiteId() {
		return (String)this.getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
	}

	public void setName(String name) {
		this.setColumnValue(NAME_INDEX, name);
	}
	public String getName() {
		return (String)this.getGenericColumnValue(NAME_INDEX);
	}
	
	public void setDisplayName(String displayName) {
		this.setColumnValue(DISPLAY_NAME_INDEX, displayName);
	}
	public String getDisplayName() {
		return (String)this.getGenericColumnValue(DISPLAY_NAME_INDEX);
	}
	
	public void setDescription(String Description) {
		this.setColumnValue(DESCRIPTION_INDEX, Description);
	}
	public String getDescription() {
		return (String)this.getGenericColumnValue(DESCRIPTION_INDEX);
	}
	public void setWebUrl(String webUrl) {
		this.setColumnValue(WEB_URL_INDEX, webUrl);
	}
	public String getWebUrl() {
		return (String)this.getGenericColumnValue(WEB_URL_INDEX);
	}
	
	public void setCreated(Timestamp created) {
		this.setColumnValue(CREATED_INDEX, created);
	}
	public Timestamp getCreated() {
		return (Timestamp)this.getGenericColumnValue(CREATED_INDEX);
	}
	public void setModified(Timestamp modified) {
		this.setColumnValue(MODIFIED_INDEX, modified);
	}
	public Timestamp getModified() {
		return (Timestamp)this.getGenericColumnValue(MODIFIED_INDEX);
	}
	
	/**
	 * Takes a boxed Boolean, so null can be stored; isSystem then reads it as false.
	 */
	public void setSystem(Boolean system) {
		this.setColumnValue(SYSTEM_INDEX, system);
	}
	/**
	 * An unset or null slot yields false and a stored Boolean is unboxed, so setSystem(true)
	 * followed by isSystem() gives true.
	 */
	public boolean isSystem() {
		Object obj = this.getGenericColumnValue(SYSTEM_INDEX);
		return ((Objects.nonNull(obj)) && ((boolean)obj));
	}
	
	public void setExternalDriveId(String externalDriveId) {
		this.setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
	}
	public String getExternalDriveId() {
		return (String)this.getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
	}
	
	public void setListInfo(String listInfo) {
		this.setColumnValue(LIST_INFO_INDEX, listInfo);
	}
	public String getListInfo() {
		return (String)this.getGenericColumnValue(LIST_INFO_INDEX);
	}
	
	/**
	 * Long object matching COLUMN_CLASSES[12]; getSize returns null while the slot is unset.
	 */
	public void setSize(Long size) {
		this.setColumnValue(SIZE_INDEX, size);
	}
	public Long getSize() {
		return (Long)this.getGenericColumnValue(SIZE_INDEX);
	}
	
	public void setPointId(String pointId) {
		this.setColumnValue(POINT_ID_INDEX, pointId);
	}
	public String getPointId() {
		return (String)this.getGenericColumnValue(POINT_ID_INDEX);
	}
	public void setChecksum(String checksum) {
		this.setColumnValue(CHECKSUM_INDEX, checksum);
	}
	public String getChecksum() {
		return (String)this.getGenericColumnValue(CHECKSUM_INDEX);
	}
	public void setStatus(Status status) {
		this.setColumnValue(STATUS_INDEX, status);
	}
	public Status getStatus() {
		return (Status)this.getGenericColumnValue(STATUS_INDEX);
	}

	/**
	 * Each override returns the static array itself, so the layout is shared by all instances
	 * rather than copied per call.
	 */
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
	
	/**
	 * Creates a new empty row through me() instead of copying this one.
	 */
	@Override
	public SharePointListRow newInstance() {
		return me();
	}

	public String getIdSuffix() {
		return ID_SUFFIX;
	}
	
	/**
	 * Static factory used by newInstance; same result as the no-argument constructor.
	 */
	public static SharePointListRow me() {
		return new SharePointListRow();
	}

}
