/*
 * Holds one lookup entry, an Integer id and a String value, in the inherited SPContainer under
 * "LookupId" and "LookupValue". Every accessor here is marked @JsonIgnore, so none of them takes
 * part in Jackson binding directly. The property order annotation puts the id before the value.
 */
package com.company.office365.sharepoint.pojo.lookup;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Lookup field - base value container
 *
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        // Orders output with LookupId ahead of LookupValue when both are present.
        SPFieldLookup.KEY_LOOKUP_ID,
        SPFieldLookup.KEY_LOOKUP_VALUE
})
public class SPFieldLookup extends SPContainer implements Serializable {
    @JsonIgnore
    public static final String KEY_LOOKUP_ID="LookupId";

    @JsonIgnore
    public static final String KEY_LOOKUP_VALUE="LookupValue";

    @JsonIgnore
    private static final long serialVersionUID = 8655280161194963688L;

    @JsonIgnore
    public Integer getLookupId() {
        return (Integer) get(KEY_LOOKUP_ID);
    }

    @JsonIgnore
    public void setLookupId(final Integer lookupId) {
        setAdditionalProperty(KEY_LOOKUP_ID, lookupId);
    }

    @JsonIgnore
    public String getLookupValue() {
        return (String) get(KEY_LOOKUP_VALUE);
    }

    @JsonIgnore
    public void setLookupValue(final String lookupValue) {
        setAdditionalProperty(KEY_LOOKUP_VALUE, lookupValue);
    }

    @Override
    public String toString() {
        // Example: id 5 and value "Room A" give "SPLookupField{'id': 5, 'value': 'Room A'}"; with
        // nothing set, both parts print null, the value inside quotes.
        return "SPLookupField{'id': " + getLookupId() + ", 'value': '" + getLookupValue() + "'}";
    }

}
