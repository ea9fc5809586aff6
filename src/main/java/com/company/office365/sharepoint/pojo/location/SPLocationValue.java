/*
 * Describes a location as a container of strings and two nested containers, an SPAddress and an
 * SPCoordinates, plus display name, location URI, unique id and entity type. Each setter is bound
 * by Jackson to an input name and stores the value under its KEY_ constant in the inherited
 * SPContainer. Getters are hidden from Jackson and cast the stored value back. Entity type is
 * bound to "EntityType", the same spelling as its key, whereas the other setters take lower-camel
 * names such as "displayName".
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Location
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPLocationValue extends SPContainer implements Serializable {
    @JsonIgnore
    public static final String KEY_ENTITY_TYPE="EntityType";

    @JsonIgnore
    public static final String KEY_ADDRESS="Address";

    @JsonIgnore
    public static final String KEY_COORDINATES="Coordinates";

    @JsonIgnore
    public static final String KEY_DISPLAY_NAME="DisplayName";

    @JsonIgnore
    public static final String KEY_LOCATION_URI="LocationUri";

    @JsonIgnore
    public static final String KEY_UNIQUE_ID="UniqueId";

    @JsonIgnore
    private static final long serialVersionUID = 548920090953047839L;

    @JsonIgnore
    public String getEntityType() {
        return (String) get(KEY_ENTITY_TYPE);
    }

    @JsonProperty(KEY_ENTITY_TYPE)
    public void setEntityType(final String entityType) {
        setAdditionalProperty(KEY_ENTITY_TYPE, entityType);
    }

    @JsonIgnore
    public SPAddress getAddress() {
        // When Jackson binds "address" it builds an SPAddress through that class's own setters, so
        // this cast matches; a value of another type stored under "Address" fails here with a
        // ClassCastException.
        return (SPAddress) get(KEY_ADDRESS);
    }

    @JsonProperty("address")
    public void setAddress(final SPAddress address) {
        setAdditionalProperty(KEY_ADDRESS, address);
    }

    @JsonIgnore
    public SPCoordinates getCoordinates() {
        // Same pattern as the address: the nested SPCoordinates built for "coordinates" is cast
        // back from the container.
        return (SPCoordinates) get(KEY_COORDINATES);
    }

    @JsonProperty("coordinates")
    public void setCoordinates(final SPCoordinates coordinates) {
        setAdditionalProperty(KEY_COORDINATES, coordinates);
    }

    @JsonIgnore
    public String getDisplayName() {
        return (String) get(KEY_DISPLAY_NAME);
    }

    @JsonProperty("displayName")
    public void setDisplayName(final String displayName) {
        setAdditionalProperty(KEY_DISPLAY_NAME, displayName);
    }

    @JsonIgnore
    public String getLocationUri() {
        return (String) get(KEY_LOCATION_URI);
    }

    @JsonProperty("locationUri")
    public void setLocationUri(final String locationUri) {
        setAdditionalProperty(KEY_LOCATION_URI, locationUri);
    }

    @JsonIgnore
    public String getUniqueId() {
        return (String) get(KEY_UNIQUE_ID);
    }

    @JsonProperty("uniqueId")
    public void setUniqueId(final String uniqueId) {
        setAdditionalProperty(KEY_UNIQUE_ID, uniqueId);
    }

}
