/*
 * Holds a geolocation field value: a __metadata block plus latitude and longitude, all kept in the
 * inherited SPContainer. Only the metadata setter is bound by Jackson, under the name
 * "__metadata". The latitude and longitude setters are marked @JsonIgnore, so they are meant to be
 * called from code rather than through Jackson binding.
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Geolocation field value
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPFieldGeolocationValue extends SPContainer implements Serializable {
    @JsonIgnore
    public static final String KEY_METADATA="__metadata";

    @JsonIgnore
    public static final String KEY_LATITUDE="Latitude";

    @JsonIgnore
    public static final String KEY_LONGITUDE="Longitude";

    @JsonIgnore
    private static final long serialVersionUID = 3575869420201184722L;

    @JsonIgnore
    public SPMetadata getMetadata() {
        return (SPMetadata) get(KEY_METADATA);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(final SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }

    @JsonIgnore
    public Double getLatitude() {
        return (Double) get(KEY_LATITUDE);
    }

    /**
     * Ignored by Jackson, so a "Latitude" property in input is not bound through this method.
     */
    @JsonIgnore
    public void setLatitude(final Double latitude) {
        setAdditionalProperty(KEY_LATITUDE, latitude);
    }

    @JsonIgnore
    public Double getLongitude() {
        return (Double) get(KEY_LONGITUDE);
    }

    @JsonIgnore
    public void setLongitude(final Double longitude) {
        setAdditionalProperty(KEY_LONGITUDE, longitude);
    }

    @Override
    public String toString() {
        // Example: with metadata null, latitude 1.5 and longitude 2.5 this gives
        // "SPFieldGeolocationValue {null, 'latitude': '1.5', 'longitude' : [2.5]}"; the metadata
        // part uses SPMetadata's own toString.
        return "SPFieldGeolocationValue {" + getMetadata() + ", 'latitude': '" + getLatitude() + "', 'longitude' : [" + getLongitude() + "]}";
    }

}
