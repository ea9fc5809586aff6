/*
 * Wraps a single SPListItem under the top-level d key, as in the Javadoc; Jackson binds d through
 * setData, so getData can cast it to SPListItem.
 */
package com.company.office365.sharepoint.pojo.list.item;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * {
 *   "d": { 
 *   	"__metadata": { "type": "SP.Data.PoliciesListItem"}
 *   	...,
 *   	...,
 *   	...
 *   }
 * }	
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListItemContainer extends SPContainer implements Serializable {

	private static final long serialVersionUID = -3045461790389636300L;
	
	@JsonIgnore public static final String KEY_DATA = "d";
	
	@JsonIgnore
	public SPListItem getData() {
		return (SPListItem) get(KEY_DATA);
	}

	@JsonProperty(KEY_DATA)
	public void setData(SPListItem data) {
		setAdditionalProperty(KEY_DATA, data);
	}
}
