/*
 * Builds multi-line text field entities in two variants that share one path. newImageEntity
 * applies the base factory and four text attributes, and newEntity reuses it and adds RichText on
 * top.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldMultiLineText extends SPListField {

	@JsonIgnore public static final String KEY_ALLOW_HYPERLINK = "AllowHyperlink";
	@JsonIgnore public static final String KEY_APPEND_ONLY = "AppendOnly";
	@JsonIgnore public static final String KEY_NUMBER_OF_LINES = "NumberOfLines";
	@JsonIgnore public static final String KEY_RESTRICTED_MODE = "RestrictedMode";
	@JsonIgnore public static final String KEY_RICH_TEXT = "RichText";
	
	@JsonIgnore
	public static SPListField newImageEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.copyAttribute(KEY_ALLOW_HYPERLINK, listField);
		entity.copyAttribute(KEY_APPEND_ONLY, listField);
		entity.copyAttribute(KEY_NUMBER_OF_LINES, listField);
		entity.copyAttribute(KEY_RESTRICTED_MODE, listField);
		return entity;
	}
	
	/**
	 * Because this delegates to newImageEntity, any key added there also reaches plain multi-line
	 * text fields; RichText is the only key applied here alone.
	 */
	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = newImageEntity(listField);
		entity.copyAttribute(KEY_RICH_TEXT, listField);
		return entity;
	}
	
}
