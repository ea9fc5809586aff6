/*
 * OData envelope for a single list. Jackson binds the payload under key d through the annotated
 * setter into an SPList, and getData returns it.
 */
package com.company.office365.sharepoint.pojo.list;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"d"})
public class SPListContainer extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_DATA = "d";

	@JsonIgnore
	private static final long serialVersionUID = -3045461790389636300L;

	public SPListContainer() {
		super();
	}

	// Returns whatever is stored under d, cast to SPList; a value of another type throws
	// ClassCastException.
	@JsonIgnore
	public SPList getData() {
		return (SPList) get(KEY_DATA);
	}

	@JsonProperty(KEY_DATA)
	public void setData(SPList data) {
		setAdditionalProperty(KEY_DATA, data);
	}

}
