/*
 * Builds a lookup field entity from an existing field with the base factory, then passes
 * AllowMultipleValues and the source field to copyAttribute.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldLookup extends SPListField {

	/**
	 * Key names for lookup attributes; newEntity below hands only the AllowMultipleValues literal
	 * to copyAttribute, not these keys.
	 */
	@JsonIgnore public static final String KEY_LOOKUP_FIELD = "LookupField";
	@JsonIgnore public static final String KEY_IS_RELATIONSHIP = "IsRelationship";
	@JsonIgnore public static final String KEY_LOOKUP_LIST = "LookupList";
	@JsonIgnore public static final String KEY_PRIMARY_FIELD_ID = "PrimaryFieldId";
	@JsonIgnore public static final String KEY_RELATIONSHIP_DELETE_BEHAVIOR = "RelationshipDeleteBehavior";
	@JsonIgnore public static final String KEY_LOOKUP_WEB_ID = "LookupWebId";
	
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.copyAttribute("AllowMultipleValues", listField);
		return entity;
	}
	
}
