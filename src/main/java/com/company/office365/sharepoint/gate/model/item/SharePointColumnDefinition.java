/*
 * Mutable, serializable copy of a Microsoft Graph ColumnDefinition that can be turned back into
 * one. The copying constructor reads each field of a Graph column and converts the nullable
 * Boolean flags into primitive fields. Later, newColumnDefinition writes the same settings into a
 * fresh ColumnDefinition, and between the two steps callers may change any property through its
 * setter. The typed facets, such as choice, lookup or text, are held as the very Graph objects
 * passed in, so a change to one shows in both the source and any column built from it.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.CommonUtils;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.ColumnDefinition;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.TextColumn;

public class SharePointColumnDefinition extends ODataType {

    /**
     * Fixed serialization ID; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -7048706584338946434L;

    /**
     * Leaves every reference field null and every flag false, for callers that fill the object
     * through setters.
     */
    public SharePointColumnDefinition() {
    }

    /**
     * Copies a Graph column field by field; id and OData type go through the setters inherited
     * from ODataType. The argument must not be null, since its fields are read directly.
     */
    public SharePointColumnDefinition(ColumnDefinition columnDefinition) {
        setId(columnDefinition.id);
        setType(columnDefinition.oDataType);
        setName(columnDefinition.name);
        setDisplayName(columnDefinition.displayName);
        setDescription(columnDefinition.description);
        setColumnGroup(columnDefinition.columnGroup);
        // Each flag passes through a Boolean-taking setter, which hands the value to
        // CommonUtils.getPrimitiveBoolean before storing it in a primitive field.
        setEnforceUniqueValues(columnDefinition.enforceUniqueValues);
        setHidden(columnDefinition.hidden);
        setIndexed(columnDefinition.indexed);
        setReadOnly(columnDefinition.readOnly);
        setRequired(columnDefinition.required);

        // Only references are copied here: the facet objects are shared with the source column,
        // not cloned.
        setCalculated(columnDefinition.calculated);
        setChoice(columnDefinition.choice);
        setCurrency(columnDefinition.currency);
        setDateTime(columnDefinition.dateTime);
        setDefaultValue(columnDefinition.defaultValue);
        setGeolocation(columnDefinition.geolocation);
        setLookup(columnDefinition.lookup);
        setMsGraphBoolean(columnDefinition.msgraphBoolean);
        setNumber(columnDefinition.number);
        setPersonOrGroup(columnDefinition.personOrGroup);
        setText(columnDefinition.text);
    }

    private String displayName;
    private String description;
    private String columnGroup;
    /**
     * Flags are primitives, so they never hold null, and each getter returns true or false.
     */
    private boolean enforceUniqueValues;
    private boolean hidden;
    private boolean indexed;
    private boolean readOnly;
    private boolean required;

    /**
     * Type-specific facets of the column; any of them may be null, because the constructor copies
     * whatever the Graph column held.
     */
    private CalculatedColumn calculated;
    private ChoiceColumn choice;
    private CurrencyColumn currency;
    private DateTimeColumn dateTime;
    private DefaultColumnValue defaultValue;
    private LookupColumn lookup;
    private BooleanColumn msGraphBoolean;
    private NumberColumn number;
    private PersonOrGroupColumn personOrGroup;
    private TextColumn text;
    private GeolocationColumn geolocation;

    private String name;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColumnGroup() {
        return columnGroup;
    }

    public void setColumnGroup(String columnGroup) {
        this.columnGroup = columnGroup;
    }

    public boolean isEnforceUniqueValues() {
        return enforceUniqueValues;
    }

    /**
     * Takes a Boolean rather than a boolean, so Graph's nullable values can be passed straight in
     * from the constructor.
     */
    public void setEnforceUniqueValues(Boolean enforceUniqueValues) {
        this.enforceUniqueValues = CommonUtils.getPrimitiveBoolean(enforceUniqueValues);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = CommonUtils.getPrimitiveBoolean(hidden);
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(Boolean indexed) {
        this.indexed = CommonUtils.getPrimitiveBoolean(indexed);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = CommonUtils.getPrimitiveBoolean(readOnly);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = CommonUtils.getPrimitiveBoolean(required);
    }

    public CalculatedColumn getCalculated() {
        return calculated;
    }

    public void setCalculated(CalculatedColumn calculated) {
        this.calculated = calculated;
    }

    public ChoiceColumn getChoice() {
        return choice;
    }

    public void setChoice(ChoiceColumn choice) {
        this.choice = choice;
    }

    public CurrencyColumn getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyColumn currency) {
        this.currency = currency;
    }

    public DateTimeColumn getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTimeColumn dateTime) {
        this.dateTime = dateTime;
    }

    public DefaultColumnValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(DefaultColumnValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public LookupColumn getLookup() {
        return lookup;
    }

    public void setLookup(LookupColumn lookup) {
        this.lookup = lookup;
    }

    public BooleanColumn getMsGraphBoolean() {
        return msGraphBoolean;
    }

    /**
     * Graph names this field msgraphBoolean; both the copying constructor and newColumnDefinition
     * map it to msGraphBoolean.
     */
    public void setMsGraphBoolean(BooleanColumn msGraphBoolean) {
        this.msGraphBoolean = msGraphBoolean;
    }

    public NumberColumn getNumber() {
        return number;
    }

    public void setNumber(NumberColumn number) {
        this.number = number;
    }

    public PersonOrGroupColumn getPersonOrGroup() {
        return personOrGroup;
    }

    public void setPersonOrGroup(PersonOrGroupColumn personOrGroup) {
        this.personOrGroup = personOrGroup;
    }

    public TextColumn getText() {
        return text;
    }

    public void setText(TextColumn text) {
        this.text = text;
    }

    public GeolocationColumn getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(GeolocationColumn geolocation) {
        this.geolocation = geolocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a new Graph column from the current state. Id and OData type are not copied, so the
     * result describes only the column's settings.
     */
    public ColumnDefinition newColumnDefinition() {
        ColumnDefinition columnDefinition = new ColumnDefinition();
        columnDefinition.name = getName();
        columnDefinition.displayName = getDisplayName();

        columnDefinition.calculated = getCalculated();
        columnDefinition.choice = getChoice();
        columnDefinition.columnGroup = getColumnGroup();
        columnDefinition.currency = getCurrency();
        columnDefinition.dateTime = getDateTime();
        columnDefinition.defaultValue = getDefaultValue();
        columnDefinition.description = getDescription();
        // The primitive flags are autoboxed here, so every flag in the result is a non-null
        // Boolean even when the source column left it unset.
        columnDefinition.enforceUniqueValues = isEnforceUniqueValues();
        columnDefinition.geolocation = getGeolocation();
        columnDefinition.hidden = isHidden();
        columnDefinition.indexed = isIndexed();
        columnDefinition.lookup = getLookup();
        columnDefinition.msgraphBoolean = getMsGraphBoolean();
        columnDefinition.number = getNumber();
        columnDefinition.personOrGroup = getPersonOrGroup();
        columnDefinition.readOnly = isReadOnly();
        columnDefinition.required = isRequired();
        // The facet references are passed on as they are, so the new column shares them with this
        // object.
        columnDefinition.text = getText();

        return columnDefinition;
    }

}
