/*
 * Wrapper for the OData verbose JSON envelope, whose payload sits under the single key d. The
 * annotated setter lets Jackson bind that payload into an SPUploadImage, which getData then
 * returns by cast.
 */
package com.company.office365.sharepoint.pojo.img;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"d"})
public class SPUploadImageContainer extends SPContainer implements Serializable {

	@JsonIgnore
	private static final long serialVersionUID = -3045461790389636300L;
	@JsonIgnore
	public static final String KEY_DATA = "d";

	public SPUploadImageContainer() {
		super();
	}

	@JsonIgnore
	public SPUploadImage getData() {
		return (SPUploadImage) get(KEY_DATA);
	}

	// Without @JsonProperty here, Jackson would not use this typed setter for d, and nothing would
	// back the cast in getData.
	@JsonProperty(KEY_DATA)
	public void setData(SPUploadImage data) {
		setAdditionalProperty(KEY_DATA, data);
	}

}
