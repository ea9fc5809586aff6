/*
 * Holds the localized text of a Sharepoint error, its lang and value strings. Neither has a
 * setter, so both reach the inherited map only through the any-setter. The getters cast them to
 * String and return null when a key is absent.
 */
package com.company.office365.sharepoint.pojo.error;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "lang", "value" })
public class SPErrorMessageText extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 3374494776320492410L;

    @JsonIgnore
    public static final String KEY_LANG = "lang";
    
    @JsonIgnore
    public static final String KEY_VALUE = "value";

    @JsonIgnore
    public String getLang() {
        return get(KEY_LANG);
    }

    @JsonIgnore
    public String getValue() {
        return get(KEY_VALUE);
    }

}
