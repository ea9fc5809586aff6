/*
 * Wraps a Sharepoint list response under the 'd' key. setD binds that key to SPFSItemList, so
 * getData().getResults() yields the items, while getData itself returns null when 'd' is absent.
 */
package com.company.office365.sharepoint.pojo.fs;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPFSItemListContainer extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -3045461790389636300L;

    @JsonIgnore
    public static final String KEY_DATA = "d";
    
    @JsonIgnore
    public SPFSItemList getData() {
        return get(KEY_DATA);
    }

    @JsonProperty(value = KEY_DATA)
    public void setD(SPFSItemList data) {
        setAdditionalProperty(KEY_DATA, data);
    }

}
