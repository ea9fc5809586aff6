/*
 * Adds calculated-column attributes to the base field copy. newEntity first builds the base copy
 * with SPListField.newEntity, then copies DateFormat, Formula and OutputType where the source has
 * them.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldCalculated extends SPListField {

	@JsonIgnore
	public static final String KEY_DATE_FORMAT = "DateFormat";
	@JsonIgnore
	public static final String KEY_FORMULA = "Formula";
	@JsonIgnore
	public static final String KEY_OUTPUT_TYPE = "OutputType";

	public SPListFieldCalculated() {
		super();
	}

	@JsonIgnore
	public static SPListField newEntity(SPListField from) {
		// The result is still a plain SPListField, not an SPListFieldCalculated, because this
		// static method hides the parent's rather than overriding it.
		SPListField newField = SPListField.newEntity(from);
		newField.copyAttribute(KEY_DATE_FORMAT, from);
		newField.copyAttribute(KEY_FORMULA, from);
		newField.copyAttribute(KEY_OUTPUT_TYPE, from);
		return newField;
	}

}
