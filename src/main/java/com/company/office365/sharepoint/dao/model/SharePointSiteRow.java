/*
 * Maps one row of the SharePointSites table onto a positional value array: each column has a fixed
 * index constant, and the parallel static arrays of names, Java classes, JDBC types, not-null
 * positions and common index definitions all describe the column at that same position. Typed
 * setters and getters read and write the slot for their index through the inherited setColumnValue
 * and getGenericColumnValue. The metadata getters hand the static arrays to code working through
 * AbstractRow. Adding, removing or reordering a column means updating the index constants,
 * TOTAL_COLUMN_COUNT and every parallel array together, or names, types and values fall out of
 * step.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.stream.IntStream;

public class SharePointSiteRow extends AbstractRow {

	private static final long serialVersionUID = -8102333249141388175L;

	/**
	 * Positions are zero-based and contiguous from 0 to 19. Each constant indexes both the value
	 * array and every parallel metadata array, so the value at CREATED_INDEX 8 is described by
	 * COLUMN_NAMES[8] "Created", COLUMN_CLASSES[8] Timestamp and COLUMN_TYPES[8] TIMESTAMP.
	 */
	public static final int ID_INDEX = 0;
	public static final int EXTERNAL_ID_INDEX = 1;
	public static final int PARENT_ID_INDEX = 2;
	public static final int EXTERNAL_PARENT_ID_INDEX = 3;
	public static final int NAME_INDEX = 4;
	public static final int DISPLAY_NAME_INDEX = 5;
	public static final int DESCRIPTION_INDEX = 6;
	public static final int WEB_URL_INDEX = 7;
	public static final int CREATED_INDEX = 8;
	public static final int MODIFIED_INDEX = 9;
	public static final int RECOVERABLE_INDEX = 10;
	public static final int ROOT_INDEX = 11;
	public static final int EXTERNAL_DRIVE_ID_INDEX = 12;
	public static final int SIZE_INDEX = 13;
	public static final int OWNER_INFO_INDEX = 14;
	public static final int LANGUAGE_INDEX = 15;
	public static final int WEB_TEMPLATE_INDEX = 16;
	public static final int POINT_ID_INDEX = 17;
	public static final int CHECKSUM_INDEX = 18;
	public static final int STATUS_INDEX = 19;

	/**
	 * Sizes the value array allocated by the constructor and bounds COLUMN_INDEXES. It must equal
	 * the length of each parallel array, and all of them have 20 entries.
	 */
	public static final int TOTAL_COLUMN_COUNT = 20;

	/**
	 * IntStream.range excludes its upper bound, so a count of 20 yields {0, 1, ..., 19}, exactly
	 * one index per column.
	 */
	public static final int[] COLUMN_INDEXES = IntStream.range(0, TOTAL_COLUMN_COUNT).toArray();

	/**
	 * Returned by getIdSuffix. The site user row uses "SU" in this place.
	 */
	public static final String ID_SUFFIX = "SS";
	public static final String TABLE_NAME = "SharePointSites";

	public static final String ID_COLUMN_NAME = "SiteId";
	public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalSiteId";
	public static final String PARENT_ID_COLUMN_NAME = "ParentSiteId";
	public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentSiteId";
	public static final String NAME_COLUMN_NAME = "Name";
	public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
	public static final String DESCRIPTION_COLUMN_NAME = "Description";
	public static final String WEB_URL_COLUMN_NAME = "WebUrl";
	public static final String CREATED_COLUMN_NAME = "Created";
	public static final String MODIFIED_COLUMN_NAME = "Modified";
	public static final String RECOVERABLE_COLUMN_NAME = "Recoverable";
	public static final String ROOT_COLUMN_NAME = "Root";
	public static final String EXTERNAL_DRIVE_ID_COLUMN_NAME = "ExternalDriveId";
	public static final String SIZE_COLUMN_NAME = "Size";
	public static final String OWNER_INFO_COLUMN_NAME = "OwnerInfo";
	public static final String LANGUAGE_COLUMN_NAME = "Language";
	public static final String WEB_TEMPLATE_COLUMN_NAME = "WebTemplate";
	public static final String POINT_ID_COLUMN_NAME = "PointId";
	public static final String CHECKSUM_COLUMN_NAME = "Checksum";
	public static final String STATUS_COLUMN_NAME = "Status";

	/**
	 * Order must match the index constants: ID_INDEX 0 is "SiteId" and STATUS_INDEX 19 is
	 * "Status".
	 */
	public static final String[] COLUMN_NAMES = new String[] {
			ID_COLUMN_NAME,
			EXTERNAL_ID_COLUMN_NAME,
			PARENT_ID_COLUMN_NAME,
			EXTERNAL_PARENT_ID_COLUMN_NAME,
			NAME_COLUMN_NAME,
			DISPLAY_NAME_COLUMN_NAME,
			DESCRIPTION_COLUMN_NAME,
			WEB_URL_COLUMN_NAME,
			CREATED_COLUMN_NAME,
			MODIFIED_COLUMN_NAME,
			RECOVERABLE_COLUMN_NAME,
			ROOT_COLUMN_NAME,
			EXTERNAL_DRIVE_ID_COLUMN_NAME,
			SIZE_COLUMN_NAME,
			OWNER_INFO_COLUMN_NAME,
			LANGUAGE_COLUMN_NAME,
			WEB_TEMPLATE_COLUMN_NAME,
			POINT_ID_COLUMN_NAME,
			CHECKSUM_COLUMN_NAME,
			STATUS_COLUMN_NAME
		};

	/**
	 * The two flag columns at positions 10 and 11 are declared as primitive boolean, while their
	 * setters take a boxed Boolean and their getters read back through a null check.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			Timestamp.class,
			Timestamp.class,
			boolean.class,
			boolean.class,
			String.class,
			Long.class,
			String.class,
			Integer.class,
			String.class,
			String.class,
			String.class,
			Status.class
		};

	/**
	 * The SQL type for each position follows COLUMN_CLASSES entry by entry: String maps to
	 * VARCHAR, Timestamp to TIMESTAMP, boolean to BOOLEAN, Long to BIGINT, Integer to INTEGER, and
	 * Status to CHAR.
	 */
	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.TIMESTAMP,
			JDBCType.TIMESTAMP,
			JDBCType.BOOLEAN,
			JDBCType.BOOLEAN,
			JDBCType.VARCHAR,
			JDBCType.BIGINT,
			JDBCType.VARCHAR,
			JDBCType.INTEGER,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.CHAR
		};

	/**
	 * The key is the single SiteId column at position 0.
	 */
	public static final int[] PRIMARY_INDEXES = { ID_INDEX };

	/**
	 * Left empty because NOT_NULL_INDEXES lists all 20 positions, so every column of this table is
	 * declared not null.
	 */
	public static final int[] NULLABLE_INDEXES = { };

	public static final int[] NOT_NULL_INDEXES = new int[] {
			ID_INDEX,
			EXTERNAL_ID_INDEX,
			PARENT_ID_INDEX,
			EXTERNAL_PARENT_ID_INDEX,
			NAME_INDEX,
			DISPLAY_NAME_INDEX,
			DESCRIPTION_INDEX,
			WEB_URL_INDEX,
			CREATED_INDEX,
			MODIFIED_INDEX,
			RECOVERABLE_INDEX,
			ROOT_INDEX,
			EXTERNAL_DRIVE_ID_INDEX,
			SIZE_INDEX,
			OWNER_INFO_INDEX,
			LANGUAGE_INDEX,
			WEB_TEMPLATE_INDEX,
			POINT_ID_INDEX,
			CHECKSUM_INDEX,
			STATUS_INDEX
		};

	/**
	 * Holds one slot per column, with null where a column gets no shared index definition. Here
	 * only positions 0, 1, 17, 18 and 19 carry the internal id, external id, point id, checksum
	 * and status definitions.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
			IndexDefinition.INTERNAL_ID,
			IndexDefinition.EXTERNAL_ID,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			IndexDefinition.POINT_ID,
			IndexDefinition.CHECKSUM,
			IndexDefinition.STATUS
		};

	/**
	 * Passes a fresh array of TOTAL_COLUMN_COUNT null slots to the AbstractRow constructor, so
	 * each instance has its own storage.
	 */
	public SharePointSiteRow() {
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	/**
	 * A static factory equivalent to the no-argument constructor; newInstance delegates here.
	 */
	public static SharePointSiteRow me() {
		return new SharePointSiteRow();
	}

	public void setId(String id) {
		setColumnValue(ID_INDEX, id);
	}

	/**
	 * The cast assumes the slot holds a String or null. Each getter below follows the same pattern
	 * with its own column's class, and throws ClassCastException if another type was stored there.
	 */
	public String getId() {
		return (String) getGenericColumnValue(ID_INDEX);
	}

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

	public void setName(String name) {
		setColumnValue(NAME_INDEX, name);
	}

	public String getName() {
		return (String) getGenericColumnValue(NAME_INDEX);
	}

	public void setDisplayName(String displayName) {
		setColumnValue(DISPLAY_NAME_INDEX, displayName);
	}

	public String getDisplayName() {
		return (String) getGenericColumnValue(DISPLAY_NAME_INDEX);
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

	public void setRecoverable(Boolean recoverable) {
		setColumnValue(RECOVERABLE_INDEX, recoverable);
	}

	/**
	 * A null slot, such as a column never set, is reported as false instead of failing with a
	 * NullPointerException on unboxing.
	 */
	public boolean isRecoverable() {
		Object value = getGenericColumnValue(RECOVERABLE_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setRoot(Boolean root) {
		setColumnValue(ROOT_INDEX, root);
	}

	/**
	 * Follows the same null-to-false rule as isRecoverable.
	 */
	public boolean isRoot() {
		Object value = getGenericColumnValue(ROOT_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setExternalDriveId(String externalDriveId) {
		setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
	}

	public String getExternalDriveId() {
		return (String) getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
	}

	public void setSize(Long size) {
		setColumnValue(SIZE_INDEX, size);
	}

	public Long getSize() {
		return (Long) getGenericColumnValue(SIZE_INDEX);
	}

	public void setOwnerInfo(String ownerInfo) {
		setColumnValue(OWNER_INFO_INDEX, ownerInfo);
	}

	public String getOwnerInfo() {
		return (String) getGenericColumnValue(OWNER_INFO_INDEX);
	}

	public void setLanguage(Integer language) {
		setColumnValue(LANGUAGE_INDEX, language);
	}

	public Integer getLanguage() {
		return (Integer) getGenericColumnValue(LANGUAGE_INDEX);
	}

	public void setWebTemplate(String webTemplate) {
		setColumnValue(WEB_TEMPLATE_INDEX, webTemplate);
	}

	public String getWebTemplate() {
		return (String) getGenericColumnValue(WEB_TEMPLATE_INDEX);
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

	/**
	 * Returns the shared static array itself rather than a copy, so a caller that writes into it
	 * changes the metadata for every row of this class. The other metadata getters below behave
	 * the same way.
	 */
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

	/**
	 * Returns a new empty row of this concrete class. The current row's values are not copied.
	 */
	@Override
	public SharePointSiteRow newInstance() {
		return me();
	}

	/**
	 * Returns "SS", which differs from the "SU" suffix of the site user row.
	 */
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

}
