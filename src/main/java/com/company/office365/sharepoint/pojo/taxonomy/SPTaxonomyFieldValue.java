/*
 * Holds one taxonomy term value: a label, a term GUID, a WssId and a __metadata block. Each is
 * stored in the inherited SPContainer under the key that Jackson also uses as the property name,
 * so input "Label" is stored under "Label". Getters are hidden from Jackson and cast back to
 * String, Integer or SPMetadata. No @JsonInclude NON_NULL rule is declared on this class.
 */
package com.company.office365.sharepoint.pojo.taxonomy;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Taxonomy field value
 *
 */
public class SPTaxonomyFieldValue extends SPContainer implements Serializable {

    @JsonIgnore
    public static final String KEY_METADATA="__metadata";

    @JsonIgnore
    public static final String KEY_LABEL="Label";

    @JsonIgnore
    public static final String KEY_TERMGUID="TermGuid";

    @JsonIgnore
    public static final String KEY_WSSID="WssId";

    @JsonIgnore
    private static final long serialVersionUID = 7862335991310023456L;

    @JsonIgnore
    public String getLabel() {
        return (String) get(KEY_LABEL);
    }

    @JsonProperty(KEY_LABEL)
    public void setLabel(final String label) {
        setAdditionalProperty(KEY_LABEL, label);
    }

    @JsonIgnore
    public String getTermGuid() {
        return (String) get(KEY_TERMGUID);
    }

    @JsonProperty(KEY_TERMGUID)
    public void setTermGuid(final String termGuid) {
        setAdditionalProperty(KEY_TERMGUID, termGuid);
    }

    @JsonIgnore
    public Integer getWssId() {
        // A JSON number bound through setWssId arrives as an Integer, so this cast matches; a
        // value of another type put under "WssId" by other code fails here with a
        // ClassCastException.
        return (Integer) get(KEY_WSSID);
    }

    @JsonProperty(KEY_WSSID)
    public void setWssId(final Integer wssId) {
        setAdditionalProperty(KEY_WSSID, wssId);
    }

    @JsonIgnore
    public SPMetadata getMetadata() {
        return (SPMetadata) get(KEY_METADATA);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(final SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }

}
