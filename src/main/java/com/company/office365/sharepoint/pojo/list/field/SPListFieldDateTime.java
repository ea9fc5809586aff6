/*
 * Date-time field copier. newEntity takes the base SPListField copy and adds DateTimeCalendarType,
 * DisplayFormat and FriendlyDisplayFormat, each only if the source contains it.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldDateTime extends SPListField {

	@JsonIgnore
	public static final String KEY_DATE_TIME_CALENDAR_TYPE = "DateTimeCalendarType";
	@JsonIgnore
	public static final String KEY_DISPLAY_FORMAT = "DisplayFormat";
	@JsonIgnore
	public static final String KEY_FRIENDLY_DISPLAY_FORMAT = "FriendlyDisplayFormat";

	public SPListFieldDateTime() {
		super();
	}

	@JsonIgnore
	public static SPListField newEntity(SPListField copyFrom) {
		// As with the base, the copy is a plain SPListField, and the source must have metadata and
		// EntityPropertyName set or the base call throws NullPointerException.
		SPListField newField = SPListField.newEntity(copyFrom);
		newField.copyAttribute(KEY_DATE_TIME_CALENDAR_TYPE, copyFrom);
		newField.copyAttribute(KEY_DISPLAY_FORMAT, copyFrom);
		newField.copyAttribute(KEY_FRIENDLY_DISPLAY_FORMAT, copyFrom);
		return newField;
	}

}
