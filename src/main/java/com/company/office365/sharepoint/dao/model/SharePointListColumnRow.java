/*
 * Holds one record of the SharePointListColumns table as a 27-slot value array created by the
 * constructor. Index constants address the slots, and typed setters and getters read and write
 * them. Static arrays kept in slot order give each column's name, Java class, JDBC type,
 * nullability and common index, and the schema getters return them. Five flags are booleans that
 * read as false while unset, and Status has its own type. Every other column, including the
 * type-specific settings, is a String that reads as null until set. The list and site ids can also
 * be set through ListDependentRow.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.util.Objects;

/**
 * The constructor hands each instance its own fresh value array, while every schema array below is
 * a static field shared by all instances.
 */
public class SharePointListColumnRow extends AbstractRow implements ListDependentRow
{
    private static final long serialVersionUID = 8087896701808719122L;

    /**
     * Slot positions in the value array run from 0 through 26 with no gaps. Each parallel array
     * below keeps a column's entry at this same position, so adding a column means renumbering the
     * later constants and editing every array in step.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EXTERNAL_LIST_ID_INDEX = 2;
    public static final int EXTERNAL_SITE_ID_INDEX = 3;
    public static final int NAME_INDEX = 4;
    public static final int DISPLAY_NAME_INDEX = 5;
    public static final int DESCRIPTION_INDEX = 6;
    public static final int COLUMN_GROUP_INDEX = 7;
    public static final int ENFORCE_UNIQUE_VALUES_INDEX = 8;
    public static final int HIDDEN_INDEX = 9;
    public static final int INDEXED_INDEX = 10;
    public static final int READ_ONLY_INDEX = 11;
    public static final int REQUIRED_INDEX = 12;
    public static final int CALCULATED_INDEX = 13;
    public static final int CHOICE_INDEX = 14;
    public static final int CURRENCY_INDEX = 15;
    public static final int DATE_TIME_INDEX = 16;
    public static final int DEFAULT_VALUE_INDEX = 17;
    public static final int GEOLOCATION_INDEX = 18;
    public static final int LOOKUP_INDEX = 19;
    /**
     * Slot 20, column Msgraphboolean, is stored as a String like the other type-specific settings
     * in slots 13 to 23, not as one of the boolean flags in slots 8 to 12.
     */
    public static final int MSGRAPHBOOLEAN_INDEX = 20;
    public static final int NUMBER_INDEX = 21;
    public static final int PERSON_OR_GROUP_INDEX = 22;
    public static final int TEXT_INDEX = 23;
    public static final int POINT_ID_INDEX = 24;
    public static final int CHECKSUM_INDEX = 25;
    public static final int STATUS_INDEX = 26;
    /**
     * Computed from the last index, so it stays right only while STATUS_INDEX is the highest slot:
     * 26 + 1 gives the 27 slots the constructor allocates.
     */
    public static final int TOTAL_COLUMN_COUNT = STATUS_INDEX + 1;

    /**
     * Lists every slot in ascending order, the same as counting 0 to 26.
     */
    public static final int[] COLUMN_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX,
            DESCRIPTION_INDEX, COLUMN_GROUP_INDEX, ENFORCE_UNIQUE_VALUES_INDEX, HIDDEN_INDEX, INDEXED_INDEX, READ_ONLY_INDEX, REQUIRED_INDEX, CALCULATED_INDEX,
            CHOICE_INDEX, CURRENCY_INDEX, DATE_TIME_INDEX, DEFAULT_VALUE_INDEX, GEOLOCATION_INDEX, LOOKUP_INDEX, MSGRAPHBOOLEAN_INDEX, NUMBER_INDEX,
            PERSON_OR_GROUP_INDEX, TEXT_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX };

    /**
     * Two-letter tag handed out by getIdSuffix; the content-type row returns CT instead.
     */
    public static final String ID_SUFFIX = "LC";

    /**
     * COLUMN_NAMES repeats these column names in slot order, so COLUMN_NAMES[NAME_INDEX], which is
     * COLUMN_NAMES[4], is Name.
     */
    public static final String TABLE_NAME = "SharePointListColumns";
    public static final String ID_COLUMN_NAME = "ListColumnId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalListColumnId";
    public static final String EXTERNAL_LIST_ID_COLUMN_NAME = "ExternalListId";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String COLUMN_GROUP_COLUMN_NAME = "ColumnGroup";
    public static final String ENFORCE_UNIQUE_VALUES_COLUMN_NAME = "EnforceUniqueValues";
    public static final String HIDDEN_COLUMN_NAME = "Hidden";
    public static final String INDEXED_COLUMN_NAME = "Indexed";
    public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
    public static final String REQUIRED_COLUMN_NAME = "Required";
    public static final String CALCULATED_COLUMN_NAME = "Calculated";
    public static final String CHOICE_COLUMN_NAME = "Choice";
    public static final String CURRENCY_COLUMN_NAME = "Currency";
    public static final String DATE_TIME_COLUMN_NAME = "DateTime";
    public static final String DEFAULT_VALUE_COLUMN_NAME = "DefaultValue";
    public static final String GEOLOCATION_COLUMN_NAME = "Geolocation";
    public static final String LOOKUP_COLUMN_NAME = "Lookup";
    public static final String MSGRAPHBOOLEAN_COLUMN_NAME = "Msgraphboolean";
    public static final String NUMBER_COLUMN_NAME = "Number";
    public static final String PERSON_OR_GROUP_COLUMN_NAME = "PersonOrGroup";
    public static final String TEXT_COLUMN_NAME = "Text";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String[] COLUMN_NAMES = { ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, NAME_COLUMN_NAME,
            DISPLAY_NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, COLUMN_GROUP_COLUMN_NAME, ENFORCE_UNIQUE_VALUES_COLUMN_NAME, HIDDEN_COLUMN_NAME, INDEXED_COLUMN_NAME,
            READ_ONLY_COLUMN_NAME, REQUIRED_COLUMN_NAME, CALCULATED_COLUMN_NAME, CHOICE_COLUMN_NAME, CURRENCY_COLUMN_NAME, DATE_TIME_COLUMN_NAME,
            DEFAULT_VALUE_COLUMN_NAME, GEOLOCATION_COLUMN_NAME, LOOKUP_COLUMN_NAME, MSGRAPHBOOLEAN_COLUMN_NAME, NUMBER_COLUMN_NAME, PERSON_OR_GROUP_COLUMN_NAME,
            TEXT_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME };

    /**
     * Java class per slot: slots 0 to 7 are String, and the five flags in slots 8 to 12 are
     * declared as primitive boolean even though their setters take Boolean. Slots 13 to 25 are
     * String and slot 26 is Status.
     */
    public static final Class<?>[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class,
            boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class, String.class, String.class, String.class, String.class, String.class,
            String.class, String.class, String.class, String.class, String.class, String.class, String.class, Status.class };

    /**
     * JDBC type per slot, in step with COLUMN_CLASSES: BOOLEAN for the five flags, CHAR for the
     * Status slot and VARCHAR for the other 21.
     */
    public static final JDBCType[] COLUMN_TYPES = { JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR,
            JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR };

    /**
     * The single internal id slot is the whole primary key; the external id is not part of it.
     */
    public static final int[] PRIMARY_INDEXES = { ID_INDEX };

    /**
     * Empty because NOT_NULL_INDEXES already names every slot.
     */
    public static final int[] NULLABLE_INDEXES = { };

    /**
     * Declares all 27 columns non-null. A newly built row still holds null in every slot, so it
     * meets this only once every setter has supplied a value.
     */
    public static final int[] NOT_NULL_INDEXES = { ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX,
            DESCRIPTION_INDEX, COLUMN_GROUP_INDEX, ENFORCE_UNIQUE_VALUES_INDEX, HIDDEN_INDEX, INDEXED_INDEX, READ_ONLY_INDEX, REQUIRED_INDEX, CALCULATED_INDEX,
            CHOICE_INDEX, CURRENCY_INDEX, DATE_TIME_INDEX, DEFAULT_VALUE_INDEX, GEOLOCATION_INDEX, LOOKUP_INDEX, MSGRAPHBOOLEAN_INDEX, NUMBER_INDEX,
            PERSON_OR_GROUP_INDEX, TEXT_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX };

    /**
     * Index definition per slot: the shared INTERNAL_ID, EXTERNAL_ID, POINT_ID, CHECKSUM and
     * STATUS definitions sit on slots 0, 1, 24, 25 and 26. Null marks the other 22 slots as having
     * none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = { IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS };

    /**
     * Starts the row with 27 null slots, one per column.
     */
    public SharePointListColumnRow()
    {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id)
    {
        setColumnValue(ID_INDEX, id);
    }

    /**
     * Casting a null slot gives null, not an exception; the cast fails only if something other
     * than a String was put in slot 0.
     */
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
     * Also declared by ListDependentRow, so code holding that interface can fill the list slot
     * without knowing the concrete class. That is slot 2 here and slot 4 in the content-type row.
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

    /**
     * Interface method as well; writes slot 3 here and slot 5 in the content-type row.
     */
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

    public void setDisplayName(String displayName)
    {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName()
    {
        return (String) getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setDescription(String description)
    {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription()
    {
        return (String) getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setColumnGroup(String columnGroup)
    {
        setColumnValue(COLUMN_GROUP_INDEX, columnGroup);
    }

    public String getColumnGroup()
    {
        return (String) getGenericColumnValue(COLUMN_GROUP_INDEX);
    }

    /**
     * Takes a Boolean, so null can be stored; the getter then reports false.
     */
    public void setEnforceUniqueValues(Boolean enforceUniqueValues)
    {
        setColumnValue(ENFORCE_UNIQUE_VALUES_INDEX, enforceUniqueValues);
    }

    /**
     * Objects.nonNull runs first and short-circuits, so an unset slot returns false instead of
     * throwing on unboxing; only a stored TRUE returns true.
     */
    public boolean isEnforceUniqueValues()
    {
        Object obj = getGenericColumnValue(ENFORCE_UNIQUE_VALUES_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setHidden(Boolean hidden)
    {
        setColumnValue(HIDDEN_INDEX, hidden);
    }

    /**
     * Same null-to-false rule as isEnforceUniqueValues, as with the other flag getters below.
     */
    public boolean isHidden()
    {
        Object obj = getGenericColumnValue(HIDDEN_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    public void setIndexed(Boolean indexed)
    {
        setColumnValue(INDEXED_INDEX, indexed);
    }

    public boolean isIndexed()
    {
        Object obj = getGenericColumnValue(INDEXED_INDEX);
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

    public void setRequired(Boolean required)
    {
        setColumnValue(REQUIRED_INDEX, required);
    }

    public boolean isRequired()
    {
        Object obj = getGenericColumnValue(REQUIRED_INDEX);
        return Objects.nonNull(obj) && (Boolean) obj;
    }

    /**
     * Calculated through Text, slots 13 to 23, each keep a type-specific setting as one String;
     * this class neither parses nor validates it.
     */
    public void setCalculated(String calculated)
    {
        setColumnValue(CALCULATED_INDEX, calculated);
    }

    public String getCalculated()
    {
        return (String) getGenericColumnValue(CALCULATED_INDEX);
    }

    public void setChoice(String choice)
    {
        setColumnValue(CHOICE_INDEX, choice);
    }

    public String getChoice()
    {
        return (String) getGenericColumnValue(CHOICE_INDEX);
    }

    public void setCurrency(String currency)
    {
        setColumnValue(CURRENCY_INDEX, currency);
    }

    public String getCurrency()
    {
        return (String) getGenericColumnValue(CURRENCY_INDEX);
    }

    public void setDateTime(String dateTime)
    {
        setColumnValue(DATE_TIME_INDEX, dateTime);
    }

    public String getDateTime()
    {
        return (String) getGenericColumnValue(DATE_TIME_INDEX);
    }

    public void setDefaultValue(String defaultValue)
    {
        setColumnValue(DEFAULT_VALUE_INDEX, defaultValue);
    }

    public String getDefaultValue()
    {
        return (String) getGenericColumnValue(DEFAULT_VALUE_INDEX);
    }

    public void setGeolocation(String geolocation)
    {
        setColumnValue(GEOLOCATION_INDEX, geolocation);
    }

    public String getGeolocation()
    {
        return (String) getGenericColumnValue(GEOLOCATION_INDEX);
    }

    public void setLookup(String lookup)
    {
        setColumnValue(LOOKUP_INDEX, lookup);
    }

    public String getLookup()
    {
        return (String) getGenericColumnValue(LOOKUP_INDEX);
    }

    public void setMsgraphboolean(String msgraphboolean)
    {
        setColumnValue(MSGRAPHBOOLEAN_INDEX, msgraphboolean);
    }

    public String getMsgraphboolean()
    {
        return (String) getGenericColumnValue(MSGRAPHBOOLEAN_INDEX);
    }

    public void setNumber(String number)
    {
        setColumnValue(NUMBER_INDEX, number);
    }

    public String getNumber()
    {
        return (String) getGenericColumnValue(NUMBER_INDEX);
    }

    public void setPersonOrGroup(String personOrGroup)
    {
        setColumnValue(PERSON_OR_GROUP_INDEX, personOrGroup);
    }

    public String getPersonOrGroup()
    {
        return (String) getGenericColumnValue(PERSON_OR_GROUP_INDEX);
    }

    public void setText(String text)
    {
        setColumnValue(TEXT_INDEX, text);
    }

    public String getText()
    {
        return (String) getGenericColumnValue(TEXT_INDEX);
    }

    /**
     * Point id, checksum and status are the last three slots, and each has its own common index
     * definition.
     */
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
     * Stores the Status object itself, though COLUMN_TYPES declares its column as CHAR.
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
     * Returns the static array itself rather than a copy, so changing an element changes it for
     * every row of this type. The other schema getters below do the same.
     */
    public Class<?>[] getClasses()
    {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes()
    {
        return COLUMN_TYPES;
    }

    /**
     * Element i names the column whose value sits in slot i.
     */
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

    /**
     * Entries line up with slots, and null means no common index on that column.
     */
    public IndexDefinition[] getCommonIndexes()
    {
        return COMMON_INDEXES;
    }

    /**
     * Delegates to me(), giving a fresh row with every slot null; nothing is copied from this row.
     */
    @Override
    public SharePointListColumnRow newInstance()
    {
        return me();
    }

    public String getIdSuffix()
    {
        return ID_SUFFIX;
    }

    /**
     * Static factory that just calls the no-argument constructor.
     */
    public static SharePointListColumnRow me()
    {
        return new SharePointListColumnRow();
    }
}
