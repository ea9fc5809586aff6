/*
 * Holds one row of the SharePointSiteDrives table as a four-slot Object array linking an external
 * site id, an external drive id, a drive id and a point id. Static parallel tables give each
 * position its column name, Java class, JDBC type and shared index kind, and the overrides hand
 * them to AbstractRow. Unlike the other row classes it has no single id column; its key combines
 * several columns.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class SharePointSiteDriveRow extends AbstractRow {

	private static final long serialVersionUID = 1962653182819093647L;
	
	/** index definition */
	public final static int EXTERNAL_SITE_ID_INDEX=0, EXTERNAL_DRIVE_ID_INDEX=1, DRIVE_ID_INDEX=2, POINT_ID_INDEX=3, TOTAL_COLUMN_COUNT=4;
	/**
	 * Positions 0 to 3 with TOTAL_COLUMN_COUNT 4; every column is a String stored as VARCHAR.
	 */
	public final static int[] COLUMN_INDEXES = { EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, DRIVE_ID_INDEX, POINT_ID_INDEX };
	
	/** name definition **/public final static String ID_SUFFIX = "SD", TABLE_NAME = "SharePointSiteDrives";
	public final static String EXTERNAL_SITE_ID_COLUMN_NAME="ExternalSiteId", EXTERNAL_DRIVE_ID_COLUMN_NAME="ExternalDriveId",
			DRIVE_ID_COLUMN_NAME="DriveId", POINT_ID_COLUMN_NAME="PointId";
	public final static String[] COLUMN_NAMES = { EXTERNAL_SITE_ID_COLUMN_NAME, EXTERNAL_DRIVE_ID_COLUMN_NAME, DRIVE_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME };
	
	/** classes/types */
	public final static Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class };
	public final static JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR };
	
	/** indexes */
	public final static int[] PRIMARY_INDEXES = { EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, POINT_ID_INDEX };
	public final static int[] NULLABLE_INDEXES = { };
	/**
	 * All four positions are not null; the primary key declared above combines positions 0, 1 and
	 * 3, leaving DRIVE_ID at position 2 outside it.
	 */
	public final static int[] NOT_NULL_INDEXES = { EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, DRIVE_ID_INDEX, POINT_ID_INDEX };
	/**
	 * Position 0 is tagged INTERNAL_ID and position 3 POINT_ID; positions 1 and 2 carry none.
	 */
	public final static IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, null, null, IndexDefinition.POINT_ID };

	public SharePointSiteDriveRow() {
		// The null-filled array means all four getters return null until their setters run.
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setExternalSiteId(String externalSiteId) {
		this.setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
	}
	public String getExternalSiteId() {
		return (String)this.getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
	}

	public void setExternalDriveId(String externalDriveId) {
		this.setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
	}
	public String getExternalDriveId() {
		return (String)this.getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
	}

	public void setDriveId(String driveId) {
		this.setColumnValue(DRIVE_ID_INDEX, driveId);
	}
	public String getDriveId() {
		return (String)this.getGenericColumnValue(DRIVE_ID_INDEX);
	}

	public void setPointId(String pointId) {
		this.setColumnValue(POINT_ID_INDEX, pointId);
	}
	public String getPointId() {
		return (String)this.getGenericColumnValue(POINT_ID_INDEX);
	}
	
	/**
	 * These overrides return the static arrays themselves, shared by every instance.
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
	 * Returns a new empty row via me(); no values carry over from this instance.
	 */
	@Override
	public SharePointSiteDriveRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}
	
	public static SharePointSiteDriveRow me() {
		return new SharePointSiteDriveRow();
	}

}
