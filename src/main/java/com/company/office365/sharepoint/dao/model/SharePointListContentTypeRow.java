/*
 * Holds one record of the SharePointListContentTypes table as an 18-slot value array, laid out
 * like the list column row. Index constants address slots, and typed accessors read and write
 * them. Static arrays in slot order give each column's name, Java class, JDBC type, nullability
 * and index definition, and the schema getters return them. Besides its own internal and external
 * ids, a record carries a parent's internal and external ids and the list and site ids it belongs
 * to; the list and site ids can also be set through ListDependentRow. Flag getters report an unset
 * flag as false, and other getters return null until set.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.util.Objects;

/**
 * Each instance gets a fresh 18-slot array from its constructor; the schema arrays are static and
 * shared.
 */
public class SharePointListContentTypeRow extends AbstractRow implements ListDependentRow
{
    private static final long serialVersionUID = -2575996260817832023L;

    /**
     * Slot positions run from 0 through 17 with no gaps. Every parallel array keeps a column's
     * entry at the same position, so these numbers and the arrays must change together.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    /**
     * Parent reference in two forms, mirroring slots 0 and 1: slot 2 holds the parent's internal
     * id and slot 3 its external id.
     */
    public static final int PARENT_ID_INDEX = 2;
    public static final int EXTERNAL_PARENT_ID_INDEX = 3;
    public static final int EXTERNAL_LIST_ID_INDEX = 4;
    public static final int EXTERNAL_SITE_ID_INDEX = 5;
    public static final int NAME_INDEX = 6;
    public static final int DESCRIPTION_INDEX = 7;
    public static final int GROUP_INDEX = 8;
    public static final int HIDDEN_INDEX = 9;
    public static final int READ_ONLY_INDEX = 10;
    public static final int SEALED_INDEX = 11;
    public static final int COLUMN_LINKS_INDEX = 12;
    public static final int INHERITED_FROM_INDEX = 13;
    public static final int ORDER_INDEX = 14;
    public static final int POINT_ID_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;
    public static final int STATUS_INDEX = 17;
    /**
     * Derived from the last index: 17 + 1 gives 18 slots, which holds only while STATUS_INDEX
     * stays the highest.
     */
    public static final int TOTAL_COLUMN_COUNT = STATUS_INDEX + 1;

    public static final int[] COLUMN_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX,
            NAME_INDEX, DESCRIPTION_INDEX, GROUP_INDEX, HIDDEN_INDEX, READ_ONLY_INDEX, SEALED_INDEX, COLUMN_LINKS_INDEX, INHERITED_FROM_INDEX, ORDER_INDEX, POINT_ID_INDEX,
            CHECKSUM_INDEX, STATUS_INDEX };

    /**
     * Returned by getIdSuffix; the column row uses LC.
     */
    public static final String ID_SUFFIX = "CT";

    public static final String TABLE_NAME = "SharePointListContentTypes";
    public static final String ID_COLUMN_NAME = "ListContentTypeId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalListContentTypeId";
    public static final String PARENT_ID_COLUMN_NAME = "ParentListContentTypeId";
    public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentListContentTypeId";
    public static final String EXTERNAL_LIST_ID_COLUMN_NAME = "ExternalListId";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    /**
     * Group and Order are reserved words in SQL, so statements built from these names need them
     * quoted.
     */
    public static final String GROUP_COLUMN_NAME = "Group";
    public static final String HIDDEN_COLUMN_NAME = "Hidden";
    public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
    public static final String SEALED_COLUMN_NAME = "Sealed";
    public static final String COLUMN_LINKS_COLUMN_NAME = "ColumnLinks";
    public static final String INHERITED_FROM_COLUMN_NAME = "InheritedFrom";
    public static final String ORDER_COLUMN_NAME = "Order";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String[] COLUMN_NAMES = { ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, EXTERNAL_PARENT_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME,
            EXTERNAL_SITE_ID_COLUMN_NAME, NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, GROUP_COLUMN_NAME, HIDDEN_COLUMN_NAME, READ_ONLY_COLUMN_NAME, SEALED_COLUMN_NAME,
            COLUMN_LINKS_COLUMN_NAME, INHERITED_FROM_COLUMN_NAME, ORDER_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME };

    /**
     * Java class per slot: String for slots 0 to 8 and 12 to 16, primitive boolean for the Hidden,
     * ReadOnly and Sealed flags in slots 9 to 11, and Status for slot 17.
     */
    public static final Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class,
            String.class, boolean.class, boolean.class, boolean.class, String.class, String.class, String.class, String.class, String.class, Status.class };

    /**
     * JDBC types in step with COLUMN_CLASSES: BOOLEAN for the three flags, CHAR for Status and
     * VARCHAR for the other 14.
     */
    public static final JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR };

    /**
     * Only the internal id forms the primary key.
     */
    public static final int[] PRIMARY_INDEXES = { ID_INDEX };

    public static final int[] NULLABLE_INDEXES = { };

    /**
     * Declares all 18 columns non-null, so NULLABLE_INDEXES stays empty; a new row still holds
     * null everywhere until its setters run.
     */
    public static final int[] NOT_NULL_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX,
            NAME_INDEX, DESCRIPTION_INDEX, GROUP_INDEX, HIDDEN_INDEX, READ_ONLY_INDEX, SEALED_INDEX, COLUMN_LINKS_INDEX, INHERITED_FROM_INDEX, ORDER_INDEX, POINT_ID_INDEX,
            CHECKSUM_INDEX, STATUS_INDEX };

    /**
     * Common index definitions sit on slots 0, 1, 15, 16 and 17. The 13 nulls in slots 2 to 14
     * mean no common index, so the parent, list and site ids get none from here.
     */
    public static final IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null,
            null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS };

    /**
     * Starts with 18 null slots.
     */
    public SharePointListContentTypeRow()
    {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id)
    {
        setColumnValue(ID_INDEX, id);
    }

    public String getId()
    {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId)
    {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId()
    {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    /**
     * Stores whatever id is given; nothing here checks that it matches a row in this table or
     * agrees with the external parent id.
     */
    public void setParentId(String parentId)
    {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId()
    {
        return (String) getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setExternalParentId(String externalParentId)
    {
        setColumnValue(EXTERNAL_PARENT_ID_INDEX, externalParentId);
    }

    public String getExternalParentId()
    {
        return (String) getGenericColumnValue(EXTERNAL_PARENT_ID_INDEX);
    }

    /**
     * ListDependentRow method; writes slot 4 here, where the column row uses slot 2.
     */
    @Override
    public void setExternalListId(String externalListId)
    {
        setColumnValue(EXTERNAL_LIST_ID_INDEX, externalListId);
    }

    public String getExternalListId()
    {
        return (String) getGenericColumnValue(EXTERNAL_LIST_ID_INDEX);
    }

    @Override
    public void setExternalSiteId(String externalSiteId)
    {
        setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
    }

    public String getExternalSiteId()
    {
        return (String) getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
    }

    public void setName(String name)
    {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName()
    {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    public void setDescription(String description)
    {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription()
    {
        return (String) getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setGroup(String group)
    {
        setColumnValue(GROUP_INDEX, group);
    }

    public String getGroup()
    {
        return (String) getGenericColumnValue(GROUP_INDEX);
    }

    /**
     * Takes a Boolean, so null may be stored and isHidden then reports false.
     */
    public void setHidden(Boolean hidden)
    {
        setColumnValue(HIDDEN_INDEX, hidden);
    }

    /**
     * The null check short-circuits before unboxing, so an unset flag returns false; isReadOnly
     * and isSealed follow the same rule.
     */
    public boolean isHidden()
    {
        Object obj = getGenericColumnValue(HIDDEN_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setReadOnly(Boolean readOnly)
    {
        setColumnValue(READ_ONLY_INDEX, readOnly);
    }

    public boolean isReadOnly()
    {
        Object obj = getGenericColumnValue(READ_ONLY_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setSealed(Boolean sealed)
    {
        setColumnValue(SEALED_INDEX, sealed);
    }

    public boolean isSealed()
    {
        Object obj = getGenericColumnValue(SEALED_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    /**
     * Column links are kept as one String that this class neither parses nor validates.
     */
    public void setColumnLinks(String columnLinks)
    {
        setColumnValue(COLUMN_LINKS_INDEX, columnLinks);
    }

    public String getColumnLinks()
    {
        return (String) getGenericColumnValue(COLUMN_LINKS_INDEX);
    }

    public void setInheritedFrom(String inheritedFrom)
    {
        setColumnValue(INHERITED_FROM_INDEX, inheritedFrom);
    }

    public String getInheritedFrom()
    {
        return (String) getGenericColumnValue(INHERITED_FROM_INDEX);
    }

    /**
     * Order is held as a String, not a number, so the row places no numeric range or format on it.
     */
    public void setOrder(String order)
    {
        setColumnValue(ORDER_INDEX, order);
    }

    public String getOrder()
    {
        return (String) getGenericColumnValue(ORDER_INDEX);
    }

    public void setPointId(String pointId)
    {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId()
    {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String checksum)
    {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum()
    {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Stores the Status object, while COLUMN_TYPES declares the column as CHAR.
     */
    public void setStatus(Status status)
    {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus()
    {
        return (Status) getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the shared static array itself, not a copy, as do the other schema getters below;
     * changing an element affects every row of this type.
     */
    public Class<?>[] getClasses()
    {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes()
    {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames()
    {
        return COLUMN_NAMES;
    }

    public String getTableName()
    {
        return TABLE_NAME;
    }

    public int[] getPrimaryIndexes()
    {
        return PRIMARY_INDEXES;
    }

    /**
     * Always empty for this table.
     */
    public int[] getNullableIndexes()
    {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes()
    {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes()
    {
        return COMMON_INDEXES;
    }

    /**
     * Returns a fresh empty row via me(); no values are copied from this one.
     */
    @Override
    public SharePointListContentTypeRow newInstance()
    {
        return me();
    }

    public String getIdSuffix()
    {
        return ID_SUFFIX;
    }

    /**
     * Static factory that calls the no-argument constructor.
     */
    public static SharePointListContentTypeRow me()
    {
        return new SharePointListContentTypeRow();
    }
}
