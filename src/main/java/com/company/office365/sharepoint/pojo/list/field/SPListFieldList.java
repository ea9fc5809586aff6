/*
 * Models the collection of SharePoint fields shown in the Javadoc below. The field list is kept in
 * the SPContainer property map under the results key, not in a field of its own.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * {
 *   "__metadata": { 
 *   	"type": "Collection(SP.Field)" 
 *   },
 *   "results":  [ 
 *      {...}, 
 *      {...} 
 *   ]
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListFieldList extends SPContainer implements Serializable {

	private static final long serialVersionUID = -3341707117811124185L;
	
	@JsonIgnore public static final String KEY_RESULTS = "results";
	
	/**
	 * Returns whatever is stored under results, cast without a check; it stays null until
	 * setResults has run.
	 */
	@JsonIgnore
	public List<SPListField> getResults(){
		return (List<SPListField>)get(KEY_RESULTS);
	}
	
	@JsonProperty(KEY_RESULTS)
	public void setResults(List<SPListField> results){
		setAdditionalProperty(KEY_RESULTS, results);
	}

	@Override
	@JsonIgnore
	public String toString() {
		// Needs results to be set first; a list of two fields prints as SPListFieldList [2 items].
		return "SPListFieldList [" + getResults().size() + " items]";
	}
		
}
