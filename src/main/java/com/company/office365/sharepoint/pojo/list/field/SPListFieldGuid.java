/*
 * Provides a GUID field factory that adds nothing of its own: it returns the base
 * SPListField.newEntity result unchanged.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldGuid extends SPListField {

	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		return SPListField.newEntity(listField);
	}
	
}
