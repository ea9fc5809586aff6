/*
 * Top-level wrapper of a Sharepoint error response. setError binds its single 'error' key to
 * SPErrorMessage, so callers reach the text through getError().getMessage().getValue().
 */
package com.company.office365.sharepoint.pojo.error;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "error" })
public class SPErrorMessageContainer extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -5642469346767438788L;
    
    @JsonIgnore
    public static final String KEY_ERROR = "error";

    // Returns null when the response had no 'error' key, and chaining on it would then throw
    // NullPointerException.
    @JsonIgnore
    public SPErrorMessage getError() {
        return get(KEY_ERROR);
    }

    @JsonProperty(value = KEY_ERROR)
    public void setError(SPErrorMessage error) {
        setAdditionalProperty(KEY_ERROR, error);
    }

}
