/*
 * Holds the value of a multi-item lookup field: a "results" list of Integer ids plus a
 * "__metadata" block. Both are stored in the inherited SPContainer and bound by Jackson under
 * those same names. getResult creates and stores an empty list when none is present, so it never
 * returns null.
 */
package com.company.office365.sharepoint.pojo.lookup;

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
 * The value of the lookup field - contains the list of
 * lookup ids
 *
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class SPFieldLookupValue extends SPContainer implements Serializable {

  @JsonIgnore
  public static final String KEY_RESULTS = "results";

  @JsonIgnore
  public static final String KEY_METADATA = "__metadata";

  @JsonIgnore
  private static final long serialVersionUID = -2168369659224292822L;

  @JsonIgnore
  public List<Integer> getResult() {
    // The cast is unchecked: generics are erased, so element types are not verified here, and a
    // non-Integer element only fails where it is read as an Integer.
    @SuppressWarnings("unchecked")
    List<Integer> data = (List<Integer>) get(KEY_RESULTS);

    // When no list is stored, an empty ArrayList is stored via setResult and returned, so the
    // first read of an empty value also writes the key.
    if (Objects.isNull(data)) {
      data = new ArrayList<>();
      setResult(data);
    }

    return data;
  }

  @JsonProperty(KEY_RESULTS)
  public void setResult(List<Integer> result) {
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
    // Goes through getResult, so printing an instance that has no list stores an empty one; for
    // example, three ids print as "SPLookupData[3 items]".
    return "SPLookupData[" + getResult().size() + " items]";
  }

}
