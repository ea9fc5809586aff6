/*
 * Reads the inner error object of a Sharepoint error response: a code string and a message object,
 * both kept in the inherited map. Only message has a bound setter, so Jackson builds an
 * SPErrorMessageText for it, while code arrives through the any-setter.
 */
package com.company.office365.sharepoint.pojo.error;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "code", "message" })
public class SPErrorMessage extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -5642469346767438788L;
    
    @JsonIgnore
    public static final String KEY_CODE = "code";
    
    @JsonIgnore
    public static final String KEY_MESSAGE = "message";

    // Cast to String; returns null when the response had no code.
    @JsonIgnore
    public String getCode() {
        return get(KEY_CODE);
    }

    @JsonIgnore
    public SPErrorMessageText getMessage() {
        return get(KEY_MESSAGE);
    }

    @JsonProperty(value = KEY_MESSAGE)
    public void setMessage(SPErrorMessageText message) {
        setAdditionalProperty(KEY_MESSAGE, message);
    }

}
