package com.company.office365.sharepoint.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Container class to support dynamic JSON mapping of Sharepoint API responses. */
public class SPContainer {
    /**
     * In Sharepoint responses the definition of each nested class will differ based on what data was requested. The
     * {@link JsonAnySetter} collects all properties into this map.
     */
    @JsonIgnore
    private final Map<String, Object> additionalProperties = new HashMap<>();

    /** Extension to support non-mapped properties, based on Sharepoint's returned API structure. */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes made through it alter this object. The any-getter
        // writes every entry as a top-level JSON property, including values stored by typed
        // setters in subclasses.
        return this.additionalProperties;
    }

    /** Extension to support non-mapped properties, based on Sharepoint's returned API structure. */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /** Get value by property name, expecting proper java compatible class. */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        // An absent key and a key stored with a JSON null both yield null. The cast is unchecked,
        // so a wrong T fails only where the caller uses the result.
        if (contains(name)) {
            return (T) this.additionalProperties.get(name);
        }
        return null;
    }

    /** Check if simple class contains value for given key (json name). */
    @JsonIgnore
    public boolean contains(String keyName) {
        return this.additionalProperties.containsKey(keyName);
    }

    /** Return actual boolean value of requested key, as cast by Sharepoint API. */
    @JsonIgnore
    public boolean asBoolean(String keyName) {
        // A missing key and a null value both read as false.
        return nonNull(keyName) && (Boolean) get(keyName);
    }

    /** Check if provided key exists and value is not null. */
    @JsonIgnore
    public boolean nonNull(String keyName) {
        return contains(keyName) && Objects.nonNull(get(keyName));
    }

    /**
     * Lists key names only, never values, in HashMap order. For example, keys Name and Exists
     * print as ['Name';'Exists';] or in the reverse order.
     */
    @JsonIgnore
    @Override
    public String toString() {
        final StringBuilder fieldNames = new StringBuilder();
        fieldNames.append('[');
        getAdditionalProperties().forEach((k, v) -> fieldNames.append('\'').append(k).append("';"));
        return fieldNames.append(']').toString();
    }

}
