/*
 * Builds a user field entity with the base factory. It then passes AllowMultipleValues and the
 * four user keys declared here (display, presence, selection group and selection mode) to
 * copyAttribute with the source field.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldUser extends SPListField {

	@JsonIgnore public static final String KEY_ALLOW_DISPLAY = "AllowDisplay";
	@JsonIgnore public static final String KEY_PRESENCE = "Presence";
	@JsonIgnore public static final String KEY_SELECTION_GROUP = "SelectionGroup";
	@JsonIgnore public static final String KEY_SELECTION_MODE = "SelectionMode";
	
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		// This class declares no constant for AllowMultipleValues, so the key is written as a
		// literal, as in the lookup field factory.
		entity.copyAttribute("AllowMultipleValues", listField);
		entity.copyAttribute(KEY_ALLOW_DISPLAY, listField);
		entity.copyAttribute(KEY_PRESENCE, listField);
		entity.copyAttribute(KEY_SELECTION_GROUP, listField);
		entity.copyAttribute(KEY_SELECTION_MODE, listField);
		return entity;
	}
	
}
