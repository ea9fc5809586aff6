/*
 * Holds a geographic point as values in the inherited SPContainer: latitude and longitude as
 * Double, altitude and measure as String, each under a capitalised KEY_ constant. Jackson writes
 * them through setters bound to lower-camel names such as "latitude". The getters are hidden from
 * Jackson and cast the stored value back, so the type stored under each key must match its getter.
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A location,
 * represented with the coordinates (latitude/longitude), altitude and measure
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPCoordinates extends SPContainer implements Serializable {
    @JsonIgnore
    public static final String KEY_LATITUDE="Latitude";

    @JsonIgnore
    public static final String KEY_LONGITUDE="Longitude";

    @JsonIgnore
    public static final String KEY_ALTITUDE="Altitude";

    @JsonIgnore
    public static final String KEY_MEASURE="Measure";

    @JsonIgnore
    private static final long serialVersionUID = 6003997898882269547L;

    @JsonIgnore
    public Double getLatitude() {
        // Jackson binds the setter's Double parameter, so JSON numbers arrive as Double; a value
        // of another numeric type, for example an Integer, put under this key by other code would
        // fail this cast.
        return (Double) get(KEY_LATITUDE);
    }

    @JsonProperty("latitude")
    public void setLatitude(final Double latitude) {
        setAdditionalProperty(KEY_LATITUDE, latitude);
    }

    @JsonIgnore
    public Double getLongitude() {
        return (Double) get(KEY_LONGITUDE);
    }

    @JsonProperty("longitude")
    public void setLongitude(final Double longitude) {
        setAdditionalProperty(KEY_LONGITUDE, longitude);
    }

    /**
     * Altitude is typed as String in both getter and setter, so numeric text is kept as text and
     * not parsed.
     */
    @JsonIgnore
    public String getAltitude() {
        return (String) get(KEY_ALTITUDE);
    }

    @JsonProperty("altitude")
    public void setAltitude(final String altitude) {
        setAdditionalProperty(KEY_ALTITUDE, altitude);
    }

    @JsonIgnore
    public String getMeasure() {
        return (String) get(KEY_MEASURE);
    }

    @JsonProperty("measure")
    public void setMeasure(final String measure) {
        setAdditionalProperty(KEY_MEASURE, measure);
    }

}
