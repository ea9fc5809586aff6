/*
 * Wraps an SPUserList under the top-level key d, so a users response maps onto
 * SPUserListContainer, then SPUserList through its results key, then individual SPUser entries.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Writes d first and leaves null-valued properties out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"d"})
public class SPUserListContainer extends SPContainer implements Serializable {

    @JsonIgnore
    public static final String KEY_DATA = "d";

    @JsonIgnore
    private static final long serialVersionUID = -3045461790389636300L;

    @JsonIgnore
    public SPUserList getData() {
        return (SPUserList) this.get(KEY_DATA);
    }

    @JsonProperty(KEY_DATA)
    public void setData(SPUserList data) {
        setAdditionalProperty(KEY_DATA, data);
    }

}
