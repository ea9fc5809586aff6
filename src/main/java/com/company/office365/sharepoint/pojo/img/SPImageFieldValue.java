/*
 * Typed view over an image field value kept in the inherited SPContainer property store. Each
 * getter reads the entry under one of the KEY_ constants and casts it to String, and each setter
 * writes back under the same key through setAdditionalProperty. The keys are camel-case, unlike
 * the Pascal-case keys that SPUploadImage reads. getImageUrl joins the stored server URL and
 * server-relative URL into one address.
 */
package com.company.office365.sharepoint.pojo.img;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * NON_NULL makes Jackson omit null-valued properties when writing, and the order annotation writes
 * the listed keys first, in the given sequence.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "type",
        "fileName",
        "nativeFile",
		"fieldName",
        "serverUrl",
        "serverRelativeUrl",
        "id",
})
public class SPImageFieldValue extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_TYPE = "type";
	@JsonIgnore
	public static final String KEY_FILENAME = "fileName";
	@JsonIgnore
	public static final String KEY_FIELD_NAME = "fieldName";
	@JsonIgnore
	public static final String KEY_SERVER_URL = "serverUrl";
	@JsonIgnore
	public static final String KEY_SERVER_RELATIVE_URL = "serverRelativeUrl";
	@JsonIgnore
	public static final String KEY_ID = "id";
	@JsonIgnore
	public static final String KEY_UNIQUE_ID = "uniqueId";

	@JsonIgnore
	private static final long serialVersionUID = -6916335755319156202L;

	public SPImageFieldValue() {
		super();
	}

	@JsonIgnore
	public String getType() {
		return (String) get(KEY_TYPE);
	}

	@JsonIgnore
	public String getFileName() {
		return (String) get(KEY_FILENAME);
	}

	@JsonIgnore
	public void setFileName(String value) {
		setAdditionalProperty(KEY_FILENAME, value);
	}

	@JsonIgnore
	public String getFieldName() {
		return (String) get(KEY_FIELD_NAME);
	}

	@JsonIgnore
	public void setFieldName(String fieldName) {
		setAdditionalProperty(KEY_FIELD_NAME, fieldName);
	}

	@JsonIgnore
	public String getServerUrl() {
		return (String) get(KEY_SERVER_URL);
	}

	@JsonIgnore
	public void setServerUrl(String value) {
		setAdditionalProperty(KEY_SERVER_URL, value);
	}

	@JsonIgnore
	public String getServerRelativeUrl() {
		return (String) get(KEY_SERVER_RELATIVE_URL);
	}

	@JsonIgnore
	public void setServerRelativeUrl(String value) {
		setAdditionalProperty(KEY_SERVER_RELATIVE_URL, value);
	}

	@JsonIgnore
	public String getId() {
		return (String) get(KEY_ID);
	}

	@JsonIgnore
	public void setId(String value) {
		setAdditionalProperty(KEY_ID, value);
	}

	@JsonIgnore
	public void setUniqueId(String value) {
		setAdditionalProperty(KEY_UNIQUE_ID, value);
	}

	@JsonIgnore
	public String getUniqueId()
	{
		return (String) get(KEY_UNIQUE_ID);
	}

	// Concatenates with no separator added, so a server URL X and a server-relative URL
	// '/sites/s/img.png' give X followed directly by that path. If either getter returns null,
	// string concatenation writes the text null in its place.
	@JsonIgnore
	public String getImageUrl() {
		return getServerUrl() + getServerRelativeUrl();
	}

}
