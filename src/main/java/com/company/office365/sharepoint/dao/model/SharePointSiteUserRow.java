/*
 * Maps one row of the SharePointSiteUsers table onto a positional value array, with the same
 * layout rules as the site row. An index constant per column selects both the value slot and the
 * matching entry in the parallel name, class, JDBC type, not-null and common index arrays. Typed
 * setters store through setColumnValue, and typed getters cast what getGenericColumnValue returns.
 * Flag columns read back as primitive booleans that treat an unset slot as false. The static
 * metadata arrays are exposed through getters for AbstractRow-based code, so all of them must
 * change in step whenever a column is added or moved.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.util.Objects;
import java.util.stream.IntStream;

public class SharePointSiteUserRow extends AbstractRow {

	private static final long serialVersionUID = 6035772531985327916L;

	/**
	 * Column order here differs from the site row: PARENT_ID sits at 1 and EXTERNAL_ID at 2. Code
	 * that copies values between the two row classes must therefore go by constant, not by
	 * position.
	 */
	public static final int ID_INDEX = 0;
	public static final int PARENT_ID_INDEX = 1;
	public static final int EXTERNAL_ID_INDEX = 2;
	public static final int EMAIL_INDEX = 3;
	public static final int EXPIRATION_INDEX = 4;
	public static final int IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX = 5;
	public static final int IS_HIDDEN_IN_U_I_INDEX = 6;
	public static final int IS_SHARE_BY_EMAIL_GUEST_USER_INDEX = 7;
	public static final int IS_SITE_ADMIN_INDEX = 8;
	public static final int LOGIN_NAME_INDEX = 9;
	public static final int PRINCIPAL_TYPE_INDEX = 10;
	public static final int TITLE_INDEX = 11;
	public static final int USER_ID_INDEX = 12;
	public static final int NAME_ID_INDEX = 13;
	public static final int NAME_ID_ISSUER_INDEX = 14;
	public static final int USER_PRINCIPAL_NAME_INDEX = 15;
	public static final int SIZE_INDEX = 16;
	public static final int POINT_ID_INDEX = 17;
	public static final int CHECKSUM_INDEX = 18;
	public static final int STATUS_INDEX = 19;

	/**
	 * Must equal the length of every parallel array. All of them have 20 entries, matching indexes
	 * 0 through 19.
	 */
	public static final int TOTAL_COLUMN_COUNT = 20;

	/**
	 * Because the upper bound is exclusive, range(0, 20) gives the 20 positions 0..19.
	 */
	public static final int[] COLUMN_INDEXES = IntStream.range(0, TOTAL_COLUMN_COUNT).toArray();

	public static final String ID_SUFFIX = "SU";
	public static final String TABLE_NAME = "SharePointSiteUsers";

	/**
	 * The key column here is named "Id", not "SiteId" as in the site row.
	 */
	public static final String ID_COLUMN_NAME = "Id";
	public static final String PARENT_ID_COLUMN_NAME = "ParentId";
	public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
	public static final String EMAIL_COLUMN_NAME = "Email";
	public static final String EXPIRATION_COLUMN_NAME = "Expiration";
	public static final String IS_EMAIL_AUTHENTICATION_GUEST_USER_COLUMN_NAME = "IsEmailAuthenticationGuestUser";
	public static final String IS_HIDDEN_IN_U_I_COLUMN_NAME = "IsHiddenInUI";
	public static final String IS_SHARE_BY_EMAIL_GUEST_USER_COLUMN_NAME = "IsShareByEmailGuestUser";
	public static final String IS_SITE_ADMIN_COLUMN_NAME = "IsSiteAdmin";
	public static final String LOGIN_NAME_COLUMN_NAME = "LoginName";
	public static final String PRINCIPAL_TYPE_COLUMN_NAME = "PrincipalType";
	public static final String TITLE_COLUMN_NAME = "Title";
	public static final String USER_ID_COLUMN_NAME = "UserId";
	public static final String NAME_ID_COLUMN_NAME = "NameId";
	public static final String NAME_ID_ISSUER_COLUMN_NAME = "NameIdIssuer";
	public static final String USER_PRINCIPAL_NAME_COLUMN_NAME = "UserPrincipalName";
	public static final String SIZE_COLUMN_NAME = "Size";
	public static final String POINT_ID_COLUMN_NAME = "PointId";
	public static final String CHECKSUM_COLUMN_NAME = "Checksum";
	public static final String STATUS_COLUMN_NAME = "Status";

	/**
	 * Entry i names the column at index i, for example position 6 is "IsHiddenInUI" and position
	 * 12 is "UserId".
	 */
	public static final String[] COLUMN_NAMES = new String[] {
			ID_COLUMN_NAME,
			PARENT_ID_COLUMN_NAME,
			EXTERNAL_ID_COLUMN_NAME,
			EMAIL_COLUMN_NAME,
			EXPIRATION_COLUMN_NAME,
			IS_EMAIL_AUTHENTICATION_GUEST_USER_COLUMN_NAME,
			IS_HIDDEN_IN_U_I_COLUMN_NAME,
			IS_SHARE_BY_EMAIL_GUEST_USER_COLUMN_NAME,
			IS_SITE_ADMIN_COLUMN_NAME,
			LOGIN_NAME_COLUMN_NAME,
			PRINCIPAL_TYPE_COLUMN_NAME,
			TITLE_COLUMN_NAME,
			USER_ID_COLUMN_NAME,
			NAME_ID_COLUMN_NAME,
			NAME_ID_ISSUER_COLUMN_NAME,
			USER_PRINCIPAL_NAME_COLUMN_NAME,
			SIZE_COLUMN_NAME,
			POINT_ID_COLUMN_NAME,
			CHECKSUM_COLUMN_NAME,
			STATUS_COLUMN_NAME
	};

	/**
	 * Positions 5 to 8 and 12 are boolean. Position 4 (Expiration) is a String, and position 10
	 * (PrincipalType) is an Integer.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] {
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			boolean.class,
			boolean.class,
			boolean.class,
			boolean.class,
			String.class,
			Integer.class,
			String.class,
			boolean.class,
			String.class,
			String.class,
			String.class,
			Long.class,
			String.class,
			String.class,
			Status.class
	};

	/**
	 * Matches COLUMN_CLASSES slot by slot. The five boolean positions map to BOOLEAN, Size at 16
	 * to BIGINT, and Status at 19 to CHAR.
	 */
	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.BOOLEAN,
			JDBCType.BOOLEAN,
			JDBCType.BOOLEAN,
			JDBCType.BOOLEAN,
			JDBCType.VARCHAR,
			JDBCType.INTEGER,
			JDBCType.VARCHAR,
			JDBCType.BOOLEAN,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.BIGINT,
			JDBCType.VARCHAR,
			JDBCType.VARCHAR,
			JDBCType.CHAR
	};

	/**
	 * The key is the single Id column at position 0.
	 */
	public static final int[] PRIMARY_INDEXES = { ID_INDEX };

	/**
	 * Left empty because NOT_NULL_INDEXES names all 20 positions.
	 */
	public static final int[] NULLABLE_INDEXES = { };

	public static final int[] NOT_NULL_INDEXES = new int[] {
			ID_INDEX,
			PARENT_ID_INDEX,
			EXTERNAL_ID_INDEX,
			EMAIL_INDEX,
			EXPIRATION_INDEX,
			IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX,
			IS_HIDDEN_IN_U_I_INDEX,
			IS_SHARE_BY_EMAIL_GUEST_USER_INDEX,
			IS_SITE_ADMIN_INDEX,
			LOGIN_NAME_INDEX,
			PRINCIPAL_TYPE_INDEX,
			TITLE_INDEX,
			USER_ID_INDEX,
			NAME_ID_INDEX,
			NAME_ID_ISSUER_INDEX,
			USER_PRINCIPAL_NAME_INDEX,
			SIZE_INDEX,
			POINT_ID_INDEX,
			CHECKSUM_INDEX,
			STATUS_INDEX
	};

	/**
	 * Because the external id is at position 2 in this table, EXTERNAL_ID appears in slot 2 and
	 * slot 1 stays null. Positions 0, 17, 18 and 19 carry the internal id, point id, checksum and
	 * status definitions.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
			IndexDefinition.INTERNAL_ID,
			null,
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
			IndexDefinition.POINT_ID,
			IndexDefinition.CHECKSUM,
			IndexDefinition.STATUS
	};

	/**
	 * Allocates TOTAL_COLUMN_COUNT slots, initially null, and hands them to AbstractRow. A new
	 * array is created per instance.
	 */
	public SharePointSiteUserRow() {
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	/**
	 * Builds an empty row. newInstance delegates here.
	 */
	public static SharePointSiteUserRow me() {
		return new SharePointSiteUserRow();
	}

	public void setId(String id) {
		setColumnValue(ID_INDEX, id);
	}

	/**
	 * The cast expects a String or null in the slot. The other typed getters do the same with
	 * their own column's class.
	 */
	public String getId() {
		return (String) getGenericColumnValue(ID_INDEX);
	}

	public void setParentId(String parentId) {
		setColumnValue(PARENT_ID_INDEX, parentId);
	}

	public String getParentId() {
		return (String) getGenericColumnValue(PARENT_ID_INDEX);
	}

	public void setExternalId(String externalId) {
		setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}

	public String getExternalId() {
		return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
	}

	public void setEmail(String email) {
		setColumnValue(EMAIL_INDEX, email);
	}

	public String getEmail() {
		return (String) getGenericColumnValue(EMAIL_INDEX);
	}

	/**
	 * Expiration is stored as a String, not a timestamp, consistent with its VARCHAR column type.
	 */
	public void setExpiration(String expiration) {
		setColumnValue(EXPIRATION_INDEX, expiration);
	}

	public String getExpiration() {
		return (String) getGenericColumnValue(EXPIRATION_INDEX);
	}

	public void setIsEmailAuthenticationGuestUser(Boolean isEmailAuthenticationGuestUser) {
		setColumnValue(IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX, isEmailAuthenticationGuestUser);
	}

	/**
	 * Null in the slot yields false instead of an unboxing NullPointerException. For example, a
	 * row whose flag was never set reports false.
	 */
	public boolean isIsEmailAuthenticationGuestUser() {
		Object value = getGenericColumnValue(IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setIsHiddenInUI(Boolean isHiddenInUI) {
		setColumnValue(IS_HIDDEN_IN_U_I_INDEX, isHiddenInUI);
	}

	/**
	 * Uses the same null-to-false rule as the other flag getters.
	 */
	public boolean isIsHiddenInUI() {
		Object value = getGenericColumnValue(IS_HIDDEN_IN_U_I_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setIsShareByEmailGuestUser(Boolean isShareByEmailGuestUser) {
		setColumnValue(IS_SHARE_BY_EMAIL_GUEST_USER_INDEX, isShareByEmailGuestUser);
	}

	public boolean isIsShareByEmailGuestUser() {
		Object value = getGenericColumnValue(IS_SHARE_BY_EMAIL_GUEST_USER_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setIsSiteAdmin(Boolean isSiteAdmin) {
		setColumnValue(IS_SITE_ADMIN_INDEX, isSiteAdmin);
	}

	public boolean isIsSiteAdmin() {
		Object value = getGenericColumnValue(IS_SITE_ADMIN_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setLoginName(String loginName) {
		setColumnValue(LOGIN_NAME_INDEX, loginName);
	}

	public String getLoginName() {
		return (String) getGenericColumnValue(LOGIN_NAME_INDEX);
	}

	/**
	 * Takes the Integer value stored in the INTEGER column at position 10.
	 */
	public void setPrincipalType(Integer principalType) {
		setColumnValue(PRINCIPAL_TYPE_INDEX, principalType);
	}

	public Integer getPrincipalType() {
		return (Integer) getGenericColumnValue(PRINCIPAL_TYPE_INDEX);
	}

	public void setTitle(String title) {
		setColumnValue(TITLE_INDEX, title);
	}

	public String getTitle() {
		return (String) getGenericColumnValue(TITLE_INDEX);
	}

	/**
	 * The UserId column holds a Boolean here, declared as boolean and BOOLEAN in the metadata
	 * arrays. It is read back with isUserId under the same null-to-false rule.
	 */
	public void setUserId(Boolean userId) {
		setColumnValue(USER_ID_INDEX, userId);
	}

	public boolean isUserId() {
		Object value = getGenericColumnValue(USER_ID_INDEX);
		return Objects.nonNull(value) && (Boolean) value;
	}

	public void setNameId(String nameId) {
		setColumnValue(NAME_ID_INDEX, nameId);
	}

	public String getNameId() {
		return (String) getGenericColumnValue(NAME_ID_INDEX);
	}

	public void setNameIdIssuer(String nameIdIssuer) {
		setColumnValue(NAME_ID_ISSUER_INDEX, nameIdIssuer);
	}

	public String getNameIdIssuer() {
		return (String) getGenericColumnValue(NAME_ID_ISSUER_INDEX);
	}

	public void setUserPrincipalName(String userPrincipalName) {
		setColumnValue(USER_PRINCIPAL_NAME_INDEX, userPrincipalName);
	}

	public String getUserPrincipalName() {
		return (String) getGenericColumnValue(USER_PRINCIPAL_NAME_INDEX);
	}

	public void setSize(Long size) {
		setColumnValue(SIZE_INDEX, size);
	}

	public Long getSize() {
		return (Long) getGenericColumnValue(SIZE_INDEX);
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
	 * Returns the static array without copying, so any write by a caller is seen by every
	 * instance. The metadata getters that follow share this behaviour.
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
	 * Produces a fresh empty row of this class through me(). No values are carried over from this
	 * row.
	 */
	@Override
	public SharePointSiteUserRow newInstance() {
		return me();
	}

	/**
	 * Returns "SU", which keeps it distinct from the site row's "SS".
	 */
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

}
