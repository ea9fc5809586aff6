/*
 * Outer envelope for a multi-item response: the d key holds an SPListItemList whose results hold
 * SPListItem entries, so callers read items with getData().getResults().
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
 *   	"results": [
 *     	{ 
 *     		"__metadata": { 
 *     			"type": "SP.Data.PoliciesListItem" 
 *          },
 *          ...,
 *          ...,
 *          ...
 *      },
 *      ...,
 *      ...,
 *     	... 
 *    ]
 *   }
 * }	
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListItemListContainer extends SPContainer implements Serializable {

	private static final long serialVersionUID = -3045461790389636300L;
	
	@JsonIgnore public static final String KEY_DATA = "d";
	
	@JsonIgnore
	public SPListItemList getData() {
		return (SPListItemList) get(KEY_DATA);
	}
	
	/**
	 * Jackson calls this setter for d, binding the nested object as an SPListItemList so the cast
	 * in getData succeeds.
	 */
	@JsonProperty(KEY_DATA)
	public void setData(SPListItemList data) {
		getAdditionalProperties().put(KEY_DATA, data);
	}

		
}
