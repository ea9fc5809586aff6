/*
 * Holds the '__metadata' object of a Sharepoint payload. setType and getType read and write the
 * same "type" entry in the inherited property map, and the any-getter writes that entry back out
 * as JSON.
 */
package com.company.office365.sharepoint.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPMetadata extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 7862335991310032728L;

    @JsonIgnore
    public static final String KEY_TYPE = "type";
    
    @JsonIgnore
    public String getType() {
        return get(KEY_TYPE);
    }
    
    @JsonProperty(value = KEY_TYPE)
    public void setType(String type) {
        setAdditionalProperty(KEY_TYPE, type);
    }
    
    @JsonIgnore
    @Override
    public String toString() {
        // getType returns null when no type was set, and the text then reads 'type': 'null'.
        return "'__metadata' : { 'type': '" + getType() + "' }";
    }
}
