/*
 * Wraps a Sharepoint single-item response under the 'd' key. setD binds that key to SPFSItem when
 * Jackson reads it, and getData returns that item, or null when the key is absent.
 */
package com.company.office365.sharepoint.pojo.fs;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPFSItemContainer extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -3045461790389636300L;

    @JsonIgnore
    public static final String KEY_DATA = "d";
    
    @JsonIgnore
    public SPFSItem getData() {
        return get(KEY_DATA);
    }

    @JsonProperty(value = KEY_DATA)
    public void setD(SPFSItem data) {
        setAdditionalProperty(KEY_DATA, data);
    }

}
