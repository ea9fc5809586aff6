/*
 * Builds a multi-choice field entity with the base factory, then passes the choices, fill-in and
 * mappings keys, in that order, to copyAttribute with the source field.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldMultiChoice extends SPListField {

	@JsonIgnore public static final String KEY_FILL_IN_CHOICE = "FillInChoice";
	@JsonIgnore public static final String KEY_CHOICES = "Choices";
	@JsonIgnore public static final String KEY_MAPPINGS = "Mappings";
	
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.copyAttribute(KEY_CHOICES, listField);
		entity.copyAttribute(KEY_FILL_IN_CHOICE, listField);
		entity.copyAttribute(KEY_MAPPINGS, listField);
		return entity;
	}
	
}
