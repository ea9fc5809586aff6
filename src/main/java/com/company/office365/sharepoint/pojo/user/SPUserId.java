/*
 * Holds a user's NameId and NameIdIssuer strings together with OData type metadata, all in the
 * inherited key-value store. Jackson can set the metadata through setMetadata, and newEntity
 * builds a complete instance from a SharePointSiteUser. SPUser keeps an instance of this type
 * under its UserId key.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Asks Jackson to write NameIdIssuer, then NameId, then __metadata, and to skip null-valued
 * properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "NameIdIssuer",
    "NameId",
    "__metadata"
})
public class SPUserId extends SPContainer implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = -2521759985263670824L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    @JsonIgnore
    public static final String KEY_NAME_ID_ISSUER = "NameIdIssuer";
    @JsonIgnore
    public static final String KEY_NAME_ID = "NameId";
    
    // Sets the metadata type to SP.UserId and copies the two identity strings from the site user
    // without any checks. A null siteUser throws NullPointerException at getNameId.
    @JsonIgnore
    public static SPUserId newEntity(SharePointSiteUser siteUser) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType("SP.UserId");
        
        SPUserId result = new SPUserId();
        result.setAdditionalProperty(KEY_METADATA, metadata);
        
        result.setAdditionalProperty(KEY_NAME_ID, siteUser.getNameId());
        result.setAdditionalProperty(KEY_NAME_ID_ISSUER, siteUser.getNameIdIssuer());
        
        return result;
    }
    
    @JsonIgnore
    public String getNameIdIssuer() {
        return (String) this.get(KEY_NAME_ID_ISSUER);
    }

    @JsonIgnore
    public String getNameId() {
        return (String) this.get(KEY_NAME_ID);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }
}
