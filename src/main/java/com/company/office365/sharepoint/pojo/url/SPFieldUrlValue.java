/*
 * Holds a URL field value (a description, a link and OData metadata) in the key-value store
 * inherited from SPContainer. Each setter writes under one of the KEY_ constants through
 * setAdditionalProperty, and the matching getter reads that key back with get and casts it.
 * Setters carry @JsonProperty, so Jackson fills them from the named JSON keys when reading, while
 * the getters are marked @JsonIgnore.
 */
package com.company.office365.sharepoint.pojo.url;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Asks Jackson to leave null-valued properties out when writing this object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPFieldUrlValue extends SPContainer implements Serializable{

    @JsonIgnore
    private static final long serialVersionUID = -4644289944605670188L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    @JsonIgnore
    public static final String KEY_DESCRIPTION = "Description";
    @JsonIgnore
    public static final String KEY_URL = "Url";
    
    @JsonIgnore
    public SPMetadata getMetadata() {
        return (SPMetadata) this.get(KEY_METADATA);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }

    @JsonIgnore
    public String getDescription() {
        return (String) this.get(KEY_DESCRIPTION);
    }

    @JsonProperty(KEY_DESCRIPTION)
    public void setDescription(String description) {
        setAdditionalProperty(KEY_DESCRIPTION, description);
    }

    @JsonIgnore
    public String getUrl() {
        return (String) this.get(KEY_URL);
    }

    @JsonProperty(KEY_URL)
    public void setUrl(String url) {
        setAdditionalProperty(KEY_URL, url);
    }
}
