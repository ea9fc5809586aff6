/*
 * Holds the results array of a user query as a list of SPUser, nested inside SPUserListContainer
 * under d; toString reports only the list size.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"results"})
public class SPUserList extends SPContainer implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = -3341707117811124185L;
    
    @JsonIgnore
    public static final String KEY_RESULTS = "results";

    // The unchecked cast only checks that the object is a List; a wrong element type surfaces as
    // ClassCastException later, when an element is used as SPUser.
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public List<SPUser> getResults() {
        return (List<SPUser>) this.get(KEY_RESULTS);
    }

    // Stores the list through the map returned by getAdditionalProperties rather than through
    // setAdditionalProperty as the other setters do.
    @JsonProperty(KEY_RESULTS)
    public void setResults(List<SPUser> results) {
        this.getAdditionalProperties().put(KEY_RESULTS, results);
    }

    // Needs results to be set: if getResults returns null, size() throws NullPointerException.
    // With three users stored it prints "SPUserList [3 items]".
    @Override
    public String toString() {
        return "SPUserList"
            + " [" + this.getResults().size()
            + " items]";
    }
}
