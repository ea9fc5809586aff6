/*
 * Holds Sharepoint files or folders under the 'results' key, which setResults binds to a list of
 * SPFSItem. toString reports only the number of items, and containsItem searches the list by name.
 */
package com.company.office365.sharepoint.pojo.fs;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPFSItemList extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -3341707117811124185L;

    @JsonIgnore
    public static final String KEY_RESULTS = "results";
    
    @JsonIgnore
    public List<SPFSItem> getResults() {
        return get(KEY_RESULTS);
    }

    @JsonProperty(value = KEY_RESULTS)
    public void setResults(List<SPFSItem> results) {
        setAdditionalProperty(KEY_RESULTS, results);
    }

    @JsonIgnore
    @Override
    public String toString() {
        // A missing list counts as zero, which gives SPFSItemList [0 items].
        final List<SPFSItem> itemList = getResults();
        return "SPFSItemList [" + (Objects.nonNull(itemList) ? itemList.size() : 0) + " items]";
    }
    
    /**
     * Compares names exactly and case-sensitively and stops at the first match; missing or empty
     * results give false. An item without a Name throws NullPointerException.
     */
    @JsonIgnore
    public boolean containsItem(String itemName) {
        final List<SPFSItem> itemList = getResults();
        if (Objects.nonNull(itemList) && itemList.size() > 0) {
            for (SPFSItem item : itemList) {
                if (item.getName().equals(itemName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
