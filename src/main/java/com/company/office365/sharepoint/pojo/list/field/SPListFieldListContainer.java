/*
 * Wraps an SPListFieldList under the top-level d key, the outer envelope shown in the Javadoc;
 * callers reach the fields through getData().getResults().
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * {
 *   "d":{ 
 *   	"__metadata": { 
 *   		"type": "Collection(SP.Field)" 
 *      },
 *      "results":  [ 
 *      	{...}, 
 *      	{...} 
 *      ]
 *   }
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListFieldListContainer extends SPContainer implements Serializable {

	private static final long serialVersionUID = -3045461790389636300L;
	
	@JsonIgnore public static final String KEY_DATA = "d";
	
	@JsonIgnore
	public SPListFieldList getData() {
		return (SPListFieldList) get(KEY_DATA);
	}
	
	/**
	 * Jackson calls this setter for the d key, so the nested object is bound as an SPListFieldList
	 * and the cast in getData holds.
	 */
	@JsonProperty(KEY_DATA)
	public void setData(SPListFieldList listFields) {
		getAdditionalProperties().put(KEY_DATA, listFields);
	}

		
}
