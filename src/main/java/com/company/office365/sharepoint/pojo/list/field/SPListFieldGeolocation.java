/*
 * Builds a geolocation field entity through the base field factory, then sets its metadata type to
 * the generic SP.Field type.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldGeolocation extends SPListField {

	@JsonIgnore
	public static SPListField newEntity(SPListField listField) {
		SPListField entity = SPListField.newEntity(listField);
		entity.getMetadata().setType("SP.Field");
		return entity; 
	}
	
}
