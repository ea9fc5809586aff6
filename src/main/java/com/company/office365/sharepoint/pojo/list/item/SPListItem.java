/*
 * Represents one SharePoint list item as a free-form property map, with typed accessors for
 * metadata and a few standard columns. Any other column is reachable only through the SPContainer
 * map. newEntity prepares an empty item that carries just its entity type, while the getters read
 * values already held in the map.
 */
package com.company.office365.sharepoint.pojo.list.item;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * {
 *   "__metadata": { "type": "SP.Data.PoliciesListItem" },
 *   ...,
 *   ...,
 *   ...
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPListItem extends SPContainer implements Serializable {

	private static final long serialVersionUID = -8818138209625152331L;
	
	@JsonIgnore public static final String KEY_METADATA = "__metadata";
	
	@JsonIgnore public static final String KEY_ID = "Id";
	@JsonIgnore public static final String KEY_TITLE = "Title";
	@JsonIgnore public static final String KEY_MODIFIED = "Modified";
	@JsonIgnore public static final String KEY_CREATED = "Created";
	
	@JsonIgnore
	public static SPListItem newEntity(String entityType) {
		SPMetadata metadata = new SPMetadata();
		metadata.setType(entityType);
		SPListItem listItem = new SPListItem();
		listItem.setMetadata(metadata);
		return listItem;
	}
	
	@JsonIgnore
	public SPMetadata getMetadata() {
		return (SPMetadata) get(KEY_METADATA);
	}

	@JsonProperty(KEY_METADATA)
	public void setMetadata(SPMetadata metadata) {
		setAdditionalProperty(KEY_METADATA, metadata);
	}	
	
	@JsonIgnore
	public Integer getId() {
		// The cast needs the stored Id to be an Integer; a missing Id yields null.
		return (Integer) get(KEY_ID);
	}
	
	@JsonIgnore
	public String getTitle() {
		return (String) get(KEY_TITLE);
	}
	
	@JsonIgnore
	public String getModified() {
		// Modified and Created come back as the raw strings held in the map; no date parsing
		// happens here.
		return (String) get(KEY_MODIFIED);
	}
	
	@JsonIgnore
	public String getCreated() {
		return (String) get(KEY_CREATED);
	}
	
	public String toString() {
		return "SPListItem {" + 
				getMetadata() + ", " +
				"'title': '" + getTitle() + "', " +
				"'fields' : " + super.toString() + 
				"}";
	}
			
}
