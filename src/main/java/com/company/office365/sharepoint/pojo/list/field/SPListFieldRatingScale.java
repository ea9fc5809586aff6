/*
 * Declares a rating-scale field under the multi-choice type. Its factory goes straight to the base
 * SPListField one and skips the choice keys.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldRatingScale extends SPListFieldMultiChoice {

	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		return SPListField.newEntity(listField);
	}
	
}
