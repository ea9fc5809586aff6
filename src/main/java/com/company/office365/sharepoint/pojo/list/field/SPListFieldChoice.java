/*
 * Choice-field copier built on the multi-choice copy. newEntity delegates to
 * SPListFieldMultiChoice.newEntity, then copies EditFormat and CustomFormatter if present.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldChoice extends SPListFieldMultiChoice {

	@JsonIgnore
	public static final String KEY_EDIT_FORMAT = "EditFormat";
	@JsonIgnore
	public static final String KEY_CUSTOM_FORMATTER = "CustomFormatter";

	public SPListFieldChoice() {
		super();
	}

	@JsonIgnore
	public static SPListField newEntity(SPListField copyFrom) {
		// Copying after the delegate call means these two keys overwrite any value the parent
		// chain set under the same names.
		SPListField newField = SPListFieldMultiChoice.newEntity(copyFrom);
		newField.copyAttribute(KEY_EDIT_FORMAT, copyFrom);
		newField.copyAttribute(KEY_CUSTOM_FORMATTER, copyFrom);
		return newField;
	}

}
