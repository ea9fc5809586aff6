/*
 * Holds a multi-value taxonomy field: a "results" list of SPTaxonomyFieldValue entries and a
 * "__metadata" block. Both are bound by Jackson under those names and kept in the inherited
 * SPContainer. getResult stores and returns a new empty list when none is present, so callers
 * never receive null from it.
 */
package com.company.office365.sharepoint.pojo.taxonomy;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * List of taxonomy field value
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPTaxonomyFieldValueList extends SPContainer implements Serializable {
    @JsonIgnore
    public static final String KEY_RESULTS="results";

    @JsonIgnore
    public static final String KEY_METADATA="__metadata";

    @JsonIgnore
    private static final long serialVersionUID = -2168369659224292833L;

    @JsonIgnore
    public List<SPTaxonomyFieldValue> getResult() {
        // Unchecked cast over an erased generic: entries are not checked to be
        // SPTaxonomyFieldValue until each one is used as one.
        @SuppressWarnings("unchecked")
        List<SPTaxonomyFieldValue> data = (List<SPTaxonomyFieldValue>) get(KEY_RESULTS);

        // When the list is missing, an empty one is stored through setResult before it is
        // returned.
        if(Objects.isNull(data)) {
            data = new ArrayList<>();
            setResult(data);
        }

        return data;
    }

    @JsonProperty(KEY_RESULTS)
    public void setResult(List<SPTaxonomyFieldValue> result) {
        setAdditionalProperty(KEY_RESULTS, result);
    }

    @JsonIgnore
    public SPMetadata getMetadata() {
        return (SPMetadata) get(KEY_METADATA);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(final SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }

    @Override
    public String toString() {
        // Reads through getResult, so it can store an empty list as a side effect; two entries
        // print as "SPLookupData[2 items]", the same prefix the lookup list uses.
        return "SPLookupData[" + getResult().size() + " items]";
    }

}
