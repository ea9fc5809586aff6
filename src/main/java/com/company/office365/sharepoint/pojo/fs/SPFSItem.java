/*
 * Describes one Sharepoint file or folder, with every field kept in the inherited property map.
 * Jackson fills the fields through the any-setter, except '__metadata', which setMetadata binds to
 * SPMetadata. newFolder builds a request body for a new folder, and isFolder and isFile tell the
 * two kinds apart by the metadata type. Getters return null for keys the response did not carry.
 */
package com.company.office365.sharepoint.pojo.fs;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SPFSItem extends SPContainer implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -6237736488996920901L;
    
    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    
    /** Representing whether this object exists in Sharepoint or not. */
    @JsonIgnore
    public static final String KEY_EXISTS = "Exists";
    
    @JsonIgnore
    public static final String KEY_NAME = "Name";
    
    @JsonIgnore
    public static final String KEY_SERVER_RELATIVE_URL = "ServerRelativeUrl";
    
    @JsonIgnore
    public static final String KEY_TIME_CREATED = "TimeCreated";
    
    @JsonIgnore
    public static final String KEY_TIME_LAST_MODIFIED = "TimeLastModified";
    
    @JsonIgnore
    public static final String KEY_UNIQUE_ID = "UniqueId";

    /**
     * Through the any-getter the result serializes as
     * {"__metadata":{"type":"SP.Folder"},"ServerRelativeUrl":folderName}; for example,
     * newFolder("Shared Documents/Reports") puts that path in ServerRelativeUrl.
     */
    @JsonIgnore
    public static SPFSItem newFolder(String folderName) {
        final SPMetadata metadata = new SPMetadata();
        metadata.setType("SP.Folder");
        
        final SPFSItem item = new SPFSItem();
        item.setMetadata(metadata);
        item.setServerRelativeUrl(folderName);
        return item;
    }
    
    @JsonIgnore
    public SPMetadata getMetadata() {
        return get(KEY_METADATA);
    }
    
    @JsonProperty(value = KEY_METADATA)
    public void setMetadata(SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }
    
    /**
     * False when Exists is absent or null; true only when a Boolean true was stored.
     */
    @JsonIgnore
    public boolean isExists() {
        return asBoolean(KEY_EXISTS);
    }
    
    @JsonIgnore
    public String getName() {
        return get(KEY_NAME);
    }
    
    @JsonIgnore
    public String getServerRelativeUrl() {
        return get(KEY_SERVER_RELATIVE_URL);
    }
    
    @JsonIgnore
    public void setServerRelativeUrl(String serverRelativeUrl) {
        setAdditionalProperty(KEY_SERVER_RELATIVE_URL, serverRelativeUrl);
    }
    
    /**
     * Both timestamps come back as the raw strings from the response and are not parsed.
     */
    @JsonIgnore
    public String getTimeCreated() {
        return get(KEY_TIME_CREATED);
    }
    
    @JsonIgnore
    public String getTimeLastModified() {
        return get(KEY_TIME_LAST_MODIFIED);
    }
    
    @JsonIgnore
    public String getUniqueId() {
        return get(KEY_UNIQUE_ID);
    }
    
    /**
     * Needs metadata that has a type: a null from getMetadata or getType throws
     * NullPointerException here. The match with "SP.Folder" is exact, so an item of any other type
     * is neither a folder nor a file.
     */
    @JsonIgnore
    public boolean isFolder() {
        return getMetadata().getType().equals("SP.Folder");
    }
    
    @JsonIgnore
    public boolean isFile() {
        return getMetadata().getType().equals("SP.File");
    }
    
    /**
     * Embeds SPMetadata's own text, for example SPFSItem { '__metadata' : { 'type': 'SP.File' },
     * 'Name' : 'a.txt' }; missing metadata prints as null.
     */
    @Override
    public String toString() {
        return "SPFSItem { " + getMetadata() + ", 'Name' : '" + getName() + "' }";
    }
}
