/*
 * Read view of a SharePoint list entity as carried in OData JSON. Getters fetch BaseTemplate as an
 * Integer, and Id, Title, EntityTypeName and ListItemEntityTypeFullName as Strings, from the
 * inherited SPContainer store. Only __metadata has a setter, and Jackson binds it to SPMetadata.
 * SPListContainer carries one list under its d key.
 */
package com.company.office365.sharepoint.pojo.list;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPList extends SPContainer implements Serializable {

	@JsonIgnore
	public static final String KEY_METADATA = "__metadata";
	@JsonIgnore
	public static final String KEY_BASE_TEMPLATE = "BaseTemplate";
	@JsonIgnore
	public static final String KEY_ENTITY_TYPE_NAME = "EntityTypeName";
	@JsonIgnore
	public static final String KEY_ID = "Id";
	@JsonIgnore
	public static final String KEY_LIST_ITEM_ENTITY_TYPE_FULL_NAME = "ListItemEntityTypeFullName";
	@JsonIgnore
	public static final String KEY_TITLE = "Title";

	@JsonIgnore
	private static final long serialVersionUID = -4019912745054974655L;

	public SPList() {
		super();
	}

	@JsonIgnore
	public SPMetadata getMetadata() {
		return (SPMetadata) get(KEY_METADATA);
	}

	/**
	 * Jackson sends __metadata through this setter as an SPMetadata, so getMetadata's cast matches
	 * the stored type.
	 */
	@JsonProperty(KEY_METADATA)
	public void setMetadata(SPMetadata metadata) {
		setAdditionalProperty(KEY_METADATA, metadata);
	}

	/**
	 * The stored value must be an Integer; a value of any other numeric type makes this cast throw
	 * ClassCastException.
	 */
	@JsonIgnore
	public Integer getBaseTemplate() {
		return (Integer) get(KEY_BASE_TEMPLATE);
	}

	@JsonIgnore
	public String getEntityTypeName() {
		return (String) get(KEY_ENTITY_TYPE_NAME);
	}

	@JsonIgnore
	public String getId() {
		return (String) get(KEY_ID);
	}

	@JsonIgnore
	public String getListItemEntityTypeFullName() {
		return (String) get(KEY_LIST_ITEM_ENTITY_TYPE_FULL_NAME);
	}

	@JsonIgnore
	public String getTitle() {
		return (String) get(KEY_TITLE);
	}

	/**
	 * Prints only title, id and entity type name, under the label entityName rather than the key
	 * name EntityTypeName.
	 */
	@Override
	@JsonIgnore
	public String toString() {
		return "SPList{" +
				"title='" + getTitle() + '\'' +
				", id='" + getId() + '\'' +
				", entityName ='" + getEntityTypeName() + '\'' +
				'}';
	}

}
