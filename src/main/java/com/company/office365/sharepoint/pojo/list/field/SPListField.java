/*
 * Map-backed model of a SharePoint list field (a column). Getters read one key from the inherited
 * SPContainer store, boolean flags go through asBoolean, and setters write back with
 * setAdditionalProperty. The static newEntity builds a fresh field from an existing one and keeps
 * only the metadata type, a title derived from the entity property name, a few base attributes and
 * a re-rendered SchemaXml. Subclasses hide newEntity and add extra copyAttribute calls on top of
 * it. getText and getDefaultValueColumn map the field to Microsoft Graph column types. Equality
 * and hashing look only at field type kind, static name and title.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.SchemaXml;
import com.company.office365.sharepoint.util.XmlMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.TextColumn;

import java.io.Serializable;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListField extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_METADATA = "__metadata";
	@JsonIgnore
	public static final String KEY_TITLE = "Title";
	@JsonIgnore
	public static final String KEY_FIELD_TYPE_KIND = "FieldTypeKind";
	@JsonIgnore
	public static final String KEY_ID = "Id";
	@JsonIgnore
	public static final String KEY_READ_ONLY_FIELD = "ReadOnlyField";
	@JsonIgnore
	public static final String KEY_ENTITY_PROPERTY_NAME = "EntityPropertyName";
	@JsonIgnore
	public static final String KEY_INTERNAL_NAME = "InternalName";
	@JsonIgnore
	public static final String KEY_ALLOW_MULTIPLY_VALUES = "AllowMultipleValues";
	@JsonIgnore
	public static final String KEY_DEFAULT_VALUE = "DefaultValue";
	@JsonIgnore
	public static final String KEY_DESCRIPTION = "Description";
	@JsonIgnore
	public static final String KEY_HIDDEN = "Hidden";
	@JsonIgnore
	public static final String KEY_INDEXED = "Indexed";
	@JsonIgnore
	public static final String KEY_TYPE_AS_STRING = "TypeAsString";
	@JsonIgnore
	public static final String KEY_TEXT_FIELD = "TextField";
	@JsonIgnore
	public static final String KEY_GROUP = "Group";
	@JsonIgnore
	public static final String KEY_CAN_BE_DELETED = "CanBeDeleted";
	@JsonIgnore
	public static final String KEY_DIRECTION = "Direction";
	@JsonIgnore
	public static final String KEY_ENFORCE_UNIQUE_VALUE = "EnforceUniqueValues";
	@JsonIgnore
	public static final String KEY_JS_LINK = "JSLink";
	@JsonIgnore
	public static final String KEY_REQUIRED = "Required";
	@JsonIgnore
	public static final String KEY_SHEMA_XML = "SchemaXml";
	@JsonIgnore
	public static final String KEY_STATIC_NAME = "StaticName";
	@JsonIgnore
	public static final String KEY_VALIDATION_FORMULA = "ValidationFormula";
	@JsonIgnore
	public static final String KEY_VALIDATION_MESSAGE = "ValidationMessage";

	@JsonIgnore
	private static final long serialVersionUID = -4130928012449859778L;

	/**
	 * <p>
	 * Create a new field entity from the specified field, copying the base attributes.
	 * </p>
	 * @param from from {@link SPListField} to copy the attributes
	 * @return new field entity
	 */
	@JsonIgnore
	public static SPListField newEntity(SPListField from) {
		SPListField newField;
		// The new field gets its own SPMetadata instance that holds only the type. The source must
		// have metadata, or getMetadata().getType() throws NullPointerException.
		SPMetadata metadata = new SPMetadata();
		metadata.setType(from.getMetadata().getType());
		newField = new SPListField();
		newField.setMetadata(metadata);
		// The source must have EntityPropertyName set, otherwise startsWith below throws
		// NullPointerException.
		String propertyName = from.getEntityPropertyName();
		// replace removes every occurrence of OData_, not just the leading one. For example,
		// OData_Status becomes the title Status, while a name without the prefix is used
		// unchanged.
		if(propertyName.startsWith("OData_")) {
			propertyName = propertyName.replace("OData_","");
		}
		// The title comes from the entity property name, not from the source's Title.
		newField.setTitle(propertyName);
		// copyAttribute skips keys the source lacks, so absent attributes are not written to the
		// copy at all.
		newField.copyAttribute(KEY_FIELD_TYPE_KIND, from);
		newField.copyAttribute(KEY_DESCRIPTION, from);
		newField.copyAttribute(KEY_DEFAULT_VALUE, from);

		// SchemaXml is parsed into a SchemaXml object and rendered back by XmlMapper instead of
		// being copied as text, so the copy carries the mapper's rendering.
		if(from.contains(KEY_SHEMA_XML)) {
			SchemaXml schemaXml = XmlMapper.toSchemaXml(from.getSchemaXml());
			newField.setSchemaXml(XmlMapper.toString(schemaXml));
		}
		// The result is a plain SPListField even when a subclass's newEntity calls this method.
		// Because equals compares getClass, such a copy is never equal to a subclass instance.
		return newField;
	}

	@JsonIgnore
	public SPMetadata getMetadata() {
		return (SPMetadata) get(KEY_METADATA);
	}

	/**
	 * Jackson binds __metadata into an SPMetadata through this setter, and getMetadata's cast and
	 * toString both rely on that.
	 */
	@JsonProperty(KEY_METADATA)
	public void setMetadata(SPMetadata metadata) {
		setAdditionalProperty(KEY_METADATA, metadata);
	}

	@JsonIgnore
	public String getTitle() {
		return (String) get(KEY_TITLE);
	}

	@JsonIgnore
	public void setTitle(String value) {
		setAdditionalProperty(KEY_TITLE, value);
	}

	@JsonIgnore
	public Integer getFieldTypeKind() {
		return (Integer) get(KEY_FIELD_TYPE_KIND);
	}

	@JsonIgnore
	public void setFieldTypeKind(Integer value) {
		setAdditionalProperty(KEY_FIELD_TYPE_KIND, value);
	}

	@JsonIgnore
	public String getId() {
		return (String) get(KEY_ID);
	}

	@JsonIgnore
	public boolean isReadOnlyField() {
		return asBoolean(KEY_READ_ONLY_FIELD);
	}

	@JsonIgnore
	public void setReadOnlyField(Boolean value) {
		setAdditionalProperty(KEY_READ_ONLY_FIELD, value);
	}

	@JsonIgnore
	public String getEntityPropertyName() {
		return (String) get(KEY_ENTITY_PROPERTY_NAME);
	}

	@JsonIgnore
	public String getInternalName() {
		return (String) get(KEY_INTERNAL_NAME);
	}

	@JsonIgnore
	public void setInternalName(String internalName) {
		setAdditionalProperty(KEY_INTERNAL_NAME, internalName);
	}

	@JsonIgnore
	public boolean isAllowMultiplyValue() {
		return asBoolean(KEY_ALLOW_MULTIPLY_VALUES);
	}

	@JsonIgnore
	public String getColumnGroup() {
		return (String) get(KEY_GROUP);
	}

	@JsonIgnore
	public void setColumnGroup(String value) {
		setAdditionalProperty(KEY_GROUP, value);
	}

	@JsonIgnore
	public String getDescription() {
		return (String) get(KEY_DESCRIPTION);
	}

	@JsonIgnore
	public void setDescription(String value) {
		setAdditionalProperty(KEY_DESCRIPTION, value);
	}

	@JsonIgnore
	public boolean isHidden() {
		return asBoolean(KEY_HIDDEN);
	}

	@JsonIgnore
	public void setHidden(Boolean value) {
		setAdditionalProperty(KEY_HIDDEN, value);
	}

	@JsonIgnore
	public boolean isIndexed() {
		return asBoolean(KEY_INDEXED);
	}

	@JsonIgnore
	public void setIndexed(Boolean value) {
		setAdditionalProperty(KEY_INDEXED, value);
	}

	@JsonIgnore
	public String getTypeAsString() {
		return (String) get(KEY_TYPE_AS_STRING);
	}

	@JsonIgnore
	public String getTextField() {
		return (String) get(KEY_TEXT_FIELD);
	}

	@JsonIgnore
	public boolean isCanBeDeleted() {
		return asBoolean(KEY_CAN_BE_DELETED);
	}

	@JsonIgnore
	public void setKeyCanBeDeleted(Boolean value) {
		setAdditionalProperty(KEY_CAN_BE_DELETED, value);
	}

	@JsonIgnore
	public String getDirection() {
		return (String) get(KEY_DIRECTION);
	}

	@JsonIgnore
	public void setDirection(String value) {
		setAdditionalProperty(KEY_DIRECTION, value);
	}

	@JsonIgnore
	public boolean isEnforceUniqueValues() {
		return asBoolean(KEY_ENFORCE_UNIQUE_VALUE);
	}

	@JsonIgnore
	public void setEnforceUniqueValues(Boolean value) {
		setAdditionalProperty(KEY_ENFORCE_UNIQUE_VALUE, value);
	}

	@JsonIgnore
	public String getJsLink() {
		return (String) get(KEY_JS_LINK);
	}

	@JsonIgnore
	public void setJsLink(String value) {
		setAdditionalProperty(KEY_JS_LINK, value);
	}

	@JsonIgnore
	public boolean isRequired() {
		return asBoolean(KEY_REQUIRED);
	}

	/**
	 * Takes a primitive boolean that is autoboxed, so unlike the other flag setters it cannot
	 * store null.
	 */
	@JsonIgnore
	public void setRequired(boolean value) {
		setAdditionalProperty(KEY_REQUIRED, value);
	}

	@JsonIgnore
	public String getSchemaXml() {
		return (String) get(KEY_SHEMA_XML);
	}

	@JsonIgnore
	public void setSchemaXml(String value) {
		setAdditionalProperty(KEY_SHEMA_XML, value);
	}

	@JsonIgnore
	public String getStaticName() {
		return (String) get(KEY_STATIC_NAME);
	}

	@JsonIgnore
	public void setStaticName(String value) {
		setAdditionalProperty(KEY_STATIC_NAME, value);
	}

	@JsonIgnore
	public String getValidationFormula() {
		return (String) get(KEY_VALIDATION_FORMULA);
	}

	@JsonIgnore
	public void setValidationFormula(String value) {
		setAdditionalProperty(KEY_VALIDATION_FORMULA, value);
	}

	@JsonIgnore
	public String getValidationMessage() {
		return (String) get(KEY_VALIDATION_MESSAGE);
	}

	@JsonIgnore
	public void setValidationMessage(String value) {
		setAdditionalProperty(KEY_VALIDATION_MESSAGE, value);
	}

	@JsonIgnore
	public String getDefaultValue() {
		return (String) get(KEY_DEFAULT_VALUE);
	}

	@JsonIgnore
	public void setDefaultValue(String value) {
		setAdditionalProperty(KEY_DEFAULT_VALUE, value);
	}

	@JsonIgnore
	public CalculatedColumn getCalculated() {
		return null;
	}

	@JsonIgnore
	public ChoiceColumn getChoice() {
		return null;
	}

	@JsonIgnore
	public CurrencyColumn getCurrency() {
		return null;
	}

	@JsonIgnore
	public DateTimeColumn getDateTime() {
		return null;
	}

	/**
	 * Reads the same DefaultValue key that getDefaultValue casts to String. When the stored value
	 * is not a DefaultColumnValue, the ClassCastException is caught, its stack trace is printed
	 * and null is returned, so callers cannot tell a failed cast from an absent value.
	 */
	@JsonIgnore
	public DefaultColumnValue getDefaultValueColumn() {
		try {
			return (DefaultColumnValue) get(KEY_DEFAULT_VALUE);
		} catch(Throwable t){
			t.printStackTrace();
		}
		return null;
	}

	@JsonIgnore
	public GeolocationColumn getGeolocation() {
		return null;
	}

	@JsonIgnore
	public LookupColumn getLookup() {
		return null;
	}

	@JsonIgnore
	public BooleanColumn getMsGraphBoolean() {
		return null;
	}

	@JsonIgnore
	public NumberColumn getNumber() {
		return null;
	}

	@JsonIgnore
	public PersonOrGroupColumn getPersonOrGroup() {
		return null;
	}

	/**
	 * Returns a new, empty TextColumn only when TypeAsString is exactly Text, compared
	 * case-sensitively. Objects.equals lets a missing type yield null instead of throwing.
	 */
	@JsonIgnore
	public TextColumn getText() {
		if(Objects.equals(getTypeAsString(),"Text")) {
			return new TextColumn();
		}
		return null;
	}

	/**
	 * Prints the metadata's own toString inline with the field's name attributes.
	 */
	@Override
	@JsonIgnore
	public String toString() {
		return "SPListField { " + getMetadata() + ", 'Title': '" + getTitle() + "', 'InternalName': '" + getInternalName() +
				"', 'EntityPropertyName': '" + getEntityPropertyName() + "', 'ReadOnlyField': " + isReadOnlyField() +
				", 'FieldTypeKind': " + getFieldTypeKind() + " }";
	}

	/**
	 * Compares only FieldTypeKind, StaticName and Title, so fields that differ in other attributes
	 * count as equal. newEntity copies FieldTypeKind, but it derives Title from the entity
	 * property name and does not copy StaticName, so a copy equals its source only when those two
	 * also agree.
	 */
	@Override
	@JsonIgnore
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SPListField that = (SPListField) o;
		if (!Objects.equals(getFieldTypeKind(), that.getFieldTypeKind())) return false;
		if (!Objects.equals(getStaticName(), that.getStaticName())) return false;
		return Objects.equals(getTitle(), that.getTitle());
	}

	/**
	 * Hashes the same three values that equals compares, which keeps the two consistent. Changing
	 * any of them after the field is used as a HashSet member or HashMap key loses the entry.
	 */
	@Override
	@JsonIgnore
	public int hashCode() {
		return Objects.hash(getFieldTypeKind(), getStaticName(), getTitle());
	}

	/**
	 * A key missing from the source leaves this field unchanged, even if this field already holds
	 * a value under that key.
	 */
	@JsonIgnore
	public void copyAttribute(String key, SPListField from) {
		if (from.contains(key)) {
			setAdditionalProperty(key, from.get(key));
		}
	}

}
