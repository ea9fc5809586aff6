/*
 * Builds a number field entity with the base factory, then passes the minimum, maximum and
 * comma-separator keys with the source field to copyAttribute.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldNumber extends SPListField {

	@JsonIgnore public static final String KEY_MINIMUM_VALUE = "MinimumValue";
	@JsonIgnore public static final String KEY_MAXIMUM_VALUE = "MaximumValue";
	@JsonIgnore public static final String KEY_COMMA_SEPARATOR = "CommaSeparator";
	
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.copyAttribute(KEY_MINIMUM_VALUE, listField);
		entity.copyAttribute(KEY_MAXIMUM_VALUE, listField);
		entity.copyAttribute(KEY_COMMA_SEPARATOR, listField);
		return entity;
	}

}
