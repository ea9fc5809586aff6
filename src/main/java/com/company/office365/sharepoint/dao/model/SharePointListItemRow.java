/*
 * Holds one row of the SharePointListItems table as a fixed-length array of column values, each
 * column identified by an int position. The static arrays are parallel tables keyed by that
 * position, giving each column its name, Java class, JDBC type, not-null flag and optional shared
 * index kind, and the overridden getters hand them to AbstractRow. Typed setters and getters each
 * read or write one slot through setColumnValue and getGenericColumnValue. newInstance and me both
 * return a new empty row of the same layout.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

public class SharePointListItemRow extends AbstractRow implements ListDependentRow {

	private static final long serialVersionUID = 6002110322157479831L;
	
	/** index definition */
	public final static int ID_INDEX=0, EXTERNAL_ID_INDEX=1, EXTERNAL_LIST_ID_INDEX=2, EXTERNAL_SITE_ID_INDEX=3, NAME_INDEX=4, DESCRIPTION_INDEX=5,
		WEB_URL_INDEX=6, CREATED_BY_USER_NAME_INDEX=7, CREATED_INDEX=8, MODIFIED_INDEX=9, CONTENT_TYPE_INDEX=10, SIZE_INDEX=11, ATTACHMENTS_INDEX=12,
		POINT_ID_INDEX=13, CHECKSUM_INDEX=14, STATUS_INDEX=15, E_TAG_INDEX=16, TOTAL_COLUMN_COUNT=17;
	/**
	 * Positions run 0 to 16 with no gaps, so TOTAL_COLUMN_COUNT (17) is both the array size and
	 * one past the last index; a new column needs the next index, a larger count, and an entry at
	 * that same position in every parallel array below.
	 */
	public final static int[] COLUMN_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX,
			WEB_URL_INDEX, CREATED_BY_USER_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, CONTENT_TYPE_INDEX, SIZE_INDEX, ATTACHMENTS_INDEX, POINT_ID_INDEX,
			CHECKSUM_INDEX, STATUS_INDEX, E_TAG_INDEX };
	
	/** name definition **/public final static String ID_SUFFIX = "LI", TABLE_NAME = "SharePointListItems";
	public final static String ID_COLUMN_NAME="ListItemId", EXTERNAL_ID_COLUMN_NAME="ExternalListItemId", EXTERNAL_LIST_ID_COLUMN_NAME="ExternalListId",
			EXTERNAL_SITE_ID_COLUMN_NAME="ExternalSiteId", NAME_COLUMN_NAME="Name", DESCRIPTION_COLUMN_NAME="Description", WEB_URL_COLUMN_NAME="WebUrl",
			CREATED_BY_USER_NAME_COLUMN_NAME="CreatedByUserName", CREATED_COLUMN_NAME="Created", MODIFIED_COLUMN_NAME="Modified", CONTENT_TYPE_COLUMN_NAME="ContentType",
			SIZE_COLUMN_NAME="Size", ATTACHMENTS_COLUMN_NAME="Attachments", POINT_ID_COLUMN_NAME="PointId", CHECKSUM_COLUMN_NAME="Checksum",
			STATUS_COLUMN_NAME="Status", E_TAG_COLUMN_NAME="ETag";
	/**
	 * Entry i names the column at index i, e.g. COLUMN_NAMES[SIZE_INDEX] is COLUMN_NAMES[11],
	 * which is "Size"; reordering this array without the index constants would pair values with
	 * the wrong names.
	 */
	public final static String[] COLUMN_NAMES = { ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME,
			NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_BY_USER_NAME_COLUMN_NAME, CREATED_COLUMN_NAME,
			MODIFIED_COLUMN_NAME, CONTENT_TYPE_COLUMN_NAME, SIZE_COLUMN_NAME, ATTACHMENTS_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME,
			STATUS_COLUMN_NAME, E_TAG_COLUMN_NAME };
	
	/** classes/types */
	public final static Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class, String.class, String.class,
			String.class, String.class, Timestamp.class, Timestamp.class, String.class, Long.class, Boolean.TYPE, String.class, String.class,
			Status.class, String.class };
	/**
	 * Must stay aligned with COLUMN_CLASSES: position 11 pairs Long with BIGINT, position 12 pairs
	 * primitive boolean with BOOLEAN, and position 15 pairs Status with CHAR.
	 */
	public final static JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
			JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.BOOLEAN,
			JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR };
	
	/** indexes */
	public final static int[] PRIMARY_INDEXES = { ID_INDEX };
	/**
	 * Empty, and NOT_NULL_INDEXES lists all 17 positions, so every column of this table is
	 * declared not null.
	 */
	public final static int[] NULLABLE_INDEXES = {};
	public final static int[] NOT_NULL_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX,
			WEB_URL_INDEX, CREATED_BY_USER_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, CONTENT_TYPE_INDEX, SIZE_INDEX, ATTACHMENTS_INDEX, POINT_ID_INDEX,
			CHECKSUM_INDEX, STATUS_INDEX, E_TAG_INDEX };
	/**
	 * One slot per column, with null meaning no shared index kind; only positions 0, 1, 2, 13, 14
	 * and 15 carry one, and the length must still equal TOTAL_COLUMN_COUNT.
	 */
	public final static IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, IndexDefinition.REFERENCE_EXTERNAL_ID, null, null, null,
			null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS, null };

	public SharePointListItemRow() {
		// A new Object array is null-filled, so each getter returns null, and isAttachments false,
		// until its setter runs.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		this.setColumnValue(ID_INDEX, id);
	}
	public String getId() {
		// The cast succeeds only while the slot holds a String or null; each typed getter below
		// works the same way with its own type.
		return (String)this.getGenericColumnValue(ID_INDEX);
	}
	
	public void setExternalId(String externalId) {
		this.setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}
	public String getExternalId() {
		return (String)this.getGenericColumnValue(EXTERNAL_ID_INDEX);
	}
	/**
	 * Overrides a supertype method, so code typed against that supertype can set the list id; the
	 * value lands in slot 2.
	 */
	@Override
	public void setExternalListId(String externalListId) {
		this.setColumnValue(EXTERNAL_LIST_ID_INDEX, externalListId);
	}
	public String getExternalListId() {
		return (String)this.getGenericColumnValue(EXTERNAL_LIST_ID_INDEX);
	}
	@Override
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
	
	public void setCreatedByUserName(String createdByUserName) {
		this.setColumnValue(CREATED_BY_USER_NAME_INDEX, createdByUserName);
	}
	public String getCreatedByUserName() {
		return (String)this.getGenericColumnValue(CREATED_BY_USER_NAME_INDEX);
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
	public void setContentType(String contentType) {
		this.setColumnValue(CONTENT_TYPE_INDEX, contentType);
	}
	public String getContentType() {
		return (String)this.getGenericColumnValue(CONTENT_TYPE_INDEX);
	}
	/**
	 * Stored as a Long object to match COLUMN_CLASSES[11]; this setter does no null check of its
	 * own.
	 */
	public void setSize(Long size) {
		this.setColumnValue(SIZE_INDEX, size);
	}
	public Long getSize() {
		return (Long)this.getGenericColumnValue(SIZE_INDEX);
	}	
	public void setAttachments(Boolean attachments) {
		this.setColumnValue(ATTACHMENTS_INDEX, attachments);
	}
	/**
	 * Null-safe read: a slot that is still null yields false, otherwise the stored Boolean is
	 * unboxed, so after setAttachments(true) it returns true and before any call it returns false.
	 */
	public boolean isAttachments() {
		Object obj = this.getGenericColumnValue(ATTACHMENTS_INDEX);
		return ((Objects.nonNull(obj)) && ((boolean)obj));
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
	
	public void setETag(String eTag) {
		this.setColumnValue(E_TAG_INDEX, eTag);
	}
	public String getETag() {
		return (String)this.getGenericColumnValue(E_TAG_INDEX);
	}
	
	/**
	 * These overrides return the shared static arrays themselves, not copies, so writing into a
	 * returned array changes the layout seen by every instance.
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
	 * Builds a fresh empty row through me(); no column values are copied from this instance.
	 */
	@Override
	public SharePointListItemRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}
	
	public static SharePointListItemRow me() {
		return new SharePointListItemRow();
	}
	
}
