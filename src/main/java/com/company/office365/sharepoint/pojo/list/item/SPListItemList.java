/*
 * Holds a collection of list items under the results key of the SPContainer map, the inner part of
 * the multi-item response shown in the Javadoc.
 */
package com.company.office365.sharepoint.pojo.list.item;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * {
 *   "__metadata": { 
 *   	"type": "Collection(SP.Data.PoliciesListItem)" 
 *      },
 *   "results":  [ 
 *      {...}, 
 *      {...} 
 *   ]
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListItemList extends SPContainer implements Serializable {

	private static final long serialVersionUID = -3341707117811124185L;
	
	@JsonIgnore public static final String KEY_RESULTS = "results";
	
	@JsonIgnore
	public List<SPListItem> getResults(){
		return (List<SPListItem>)get(KEY_RESULTS);
	}
	
	@JsonProperty(KEY_RESULTS)
	public void setResults(List<SPListItem> results){
		// Stores the list in the property map under results; Jackson uses this setter for that
		// key, so each element is bound as an SPListItem.
		getAdditionalProperties().put(KEY_RESULTS, results);
	}
	
	public String toString() {
		// Needs results to be set first; three items print as SPListItemList [3 items].
		return "SPListItemList [" + getResults().size() + " items]";
	}
		
}
