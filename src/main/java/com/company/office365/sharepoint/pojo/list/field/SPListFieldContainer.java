/*
 * OData envelope for one list field, holding the payload under key d. Jackson binds it through the
 * annotated setter into an SPListField, which getData returns by cast.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SPListFieldContainer extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_DATA = "d";

	@JsonIgnore
	private static final long serialVersionUID = -3045461790389636300L;

	public SPListFieldContainer() {
		super();
	}

	@JsonIgnore
	public SPListField getData() {
		return (SPListField) get(KEY_DATA);
	}

	@JsonProperty(KEY_DATA)
	public void setData(SPListField data) {
		// Writes straight into the map returned by getAdditionalProperties instead of calling
		// setAdditionalProperty as the sibling containers do.
		getAdditionalProperties().put(KEY_DATA, data);
	}

}
