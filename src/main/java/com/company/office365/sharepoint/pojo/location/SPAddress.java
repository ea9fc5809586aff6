/*
 * Holds a postal address as string values kept in the inherited SPContainer under the capitalised
 * keys below, rather than in fields. Jackson fills it through the setters. These accept
 * lower-camel property names such as "city" and store each value under its KEY_ constant. The
 * getters are hidden from Jackson and read the same keys back with a cast to String, so every
 * value under these keys is expected to be a String.
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The address of a location
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPAddress extends SPContainer implements Serializable {

    /**
     * Storage keys differ from the JSON names the setters accept: a "city" property in input is
     * stored under "City", so code reading the container directly must use these constants, not
     * the JSON names.
     */
    @JsonIgnore
    public static final String KEY_CITY="City";

    @JsonIgnore
    public static final String KEY_COUNTRY_OR_REGION="CountryOrRegion";

    @JsonIgnore
    public static final String KEY_STATE="State";

    @JsonIgnore
    public static final String KEY_STREET="Street";

    @JsonIgnore
    public static final String KEY_POSTAL_CODE="PostalCode";

    @JsonIgnore
    private static final long serialVersionUID = -1707775429030993755L;

    @JsonIgnore
    public String getCity() {
        // The cast means a non-String value stored under this key by other code fails here with a
        // ClassCastException.
        return (String) get(KEY_CITY);
    }

    @JsonProperty("city")
    public void setCity(final String city) {
        setAdditionalProperty(KEY_CITY, city);
    }

    @JsonIgnore
    public String getCountryOrRegion() {
        return (String) get(KEY_COUNTRY_OR_REGION);
    }

    @JsonProperty("countryOrRegion")
    public void setCountryOrRegion(final String countryOrRegion) {
        setAdditionalProperty(KEY_COUNTRY_OR_REGION, countryOrRegion);
    }

    @JsonIgnore
    public String getState() {
        return (String) get(KEY_STATE);
    }

    @JsonProperty("state")
    public void setState(final String state) {
        setAdditionalProperty(KEY_STATE, state);
    }

    @JsonIgnore
    public String getStreet() {
        return (String) get(KEY_STREET);
    }

    @JsonProperty("street")
    public void setStreet(final String street) {
        setAdditionalProperty(KEY_STREET, street);
    }

    @JsonProperty("postalCode")
    public void setPostalCode(final String postalCode) {
        setAdditionalProperty(KEY_POSTAL_CODE, postalCode);
    }

}
