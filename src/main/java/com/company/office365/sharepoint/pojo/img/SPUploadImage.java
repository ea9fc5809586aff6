/*
 * Read view of an uploaded image's file record. Getters pull __metadata, Name, ServerRelativeUrl
 * and UniqueId from the inherited SPContainer store and cast them. Only the metadata has a setter.
 * SPUploadImageContainer holds one instance of this class under its d key.
 */
package com.company.office365.sharepoint.pojo.img;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
		"__metadata",
		"Name",
		"ServerRelativeUrl",
		"UniqueId"
})
public class SPUploadImage extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_METADATA = "__metadata";
	@JsonIgnore
	public static final String KEY_NAME = "Name";
	@JsonIgnore
	public static final String KEY_SERVER_RELATIVE_URL = "ServerRelativeUrl";
	@JsonIgnore
	public static final String KEY_UNIQUE_ID = "UniqueId";

	@JsonIgnore
	private static final long serialVersionUID = 672445487726350090L;

	public SPUploadImage() {
		super();
	}

	@JsonIgnore
	public SPMetadata getMetadata() {
		return (SPMetadata) get(KEY_METADATA);
	}

	// Jackson routes the __metadata key to this typed setter and converts the JSON object into an
	// SPMetadata, which is what lets the cast in getMetadata hold.
	@JsonProperty(KEY_METADATA)
	public void setMetadata(SPMetadata metadata) {
		setAdditionalProperty(KEY_METADATA, metadata);
	}

	@JsonIgnore
	public String getName() {
		return (String) get(KEY_NAME);
	}

	@JsonIgnore
	public String getServerRelativeUrl() {
		return (String) get(KEY_SERVER_RELATIVE_URL);
	}

	@JsonIgnore
	public String getUniqueId() {
		return (String) get(KEY_UNIQUE_ID);
	}

}
