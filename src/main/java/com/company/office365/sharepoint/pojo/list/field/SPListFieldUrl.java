/*
 * Builds a URL field entity with the base factory, then passes the DisplayFormat key and the
 * source field to copyAttribute.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SPListFieldUrl extends SPListField implements Serializable {

	@JsonIgnore public static final String KEY_DISPLAY_FORMAT = "DisplayFormat";
	
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.copyAttribute(KEY_DISPLAY_FORMAT, listField);
		return entity;
	}
	
}
