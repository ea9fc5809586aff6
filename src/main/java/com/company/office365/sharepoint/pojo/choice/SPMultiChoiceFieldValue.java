/*
 * Holds a Sharepoint multi-choice field value: a '__metadata' entry and a 'results' list of the
 * chosen strings, both in the inherited map. setMetadata binds '__metadata' to SPMetadata for JSON
 * input. setResults is ignored by Jackson, so 'results' arrives through the any-setter as whatever
 * list Jackson built.
 */
package com.company.office365.sharepoint.pojo.choice;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPMultiChoiceFieldValue extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -4257591374501590030L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    
    @JsonIgnore
    public static final String KEY_RESULTS = "results";
    
    /**
     * Returns null when no '__metadata' was read; the cast relies on setMetadata having stored an
     * SPMetadata.
     */
    @JsonIgnore
    public SPMetadata getMetadata() {
        return get(KEY_METADATA);
    }
    
    @JsonProperty(value = KEY_METADATA)
    public void setMetadata(SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }
    
    @JsonIgnore
    public List<String> getResults() {
        return get(KEY_RESULTS);
    }
    
    @JsonIgnore
    public void setResults(List<String> results) {
        setAdditionalProperty(KEY_RESULTS, results);
    }
    
}
