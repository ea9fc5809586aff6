/*
 * Models a SharePoint site user as entries in the inherited key-value store, keyed by the KEY_
 * constants. Most fields are read-only here: getters read and cast the stored value, and only
 * UserId and __metadata have setters that Jackson uses when reading JSON. newEntity goes the other
 * way, turning a SharePointSiteUser into a minimal outgoing user object. UserId nests an SPUserId
 * rather than a plain value.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SPUser extends SPContainer implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = 351356986401408126L;

    @JsonIgnore
    public static final String KEY_IS_HIDDEN_UI = "IsHiddenInUI";
    @JsonIgnore
    public static final String KEY_LOGIN_NAME = "LoginName";
    @JsonIgnore
    public static final String KEY_EMAIL = "Email";
    @JsonIgnore
    public static final String KEY_IS_EMAIL_AUTH_GUEST_USER = "IsEmailAuthenticationGuestUser";
    @JsonIgnore
    public static final String KEY_IS_SHARE_BY_EMAIL_GUEST_USER = "IsShareByEmailGuestUser";
    @JsonIgnore
    public static final String KEY_EXPIRATION = "Expiration";
    @JsonIgnore
    public static final String KEY_TITLE = "Title";
    @JsonIgnore
    public static final String KEY_IS_SITE_ADMIN = "IsSiteAdmin";
    @JsonIgnore
    public static final String KEY_USER_ID = "UserId";
    @JsonIgnore
    public static final String KEY_USER_PRINCIPAL_NAME = "UserPrincipalName";
    @JsonIgnore
    public static final String KEY_ID = "Id";
    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    @JsonIgnore
    public static final String KEY_PRINCIPAL_TYPE = "PrincipalType";

    /**
     * Produces a payload carrying only __metadata with type SP.User, plus Email and Title copied
     * from the site user. Id, LoginName and the other keys are never set here, so their getters
     * see whatever get returns for an absent key. A null siteUser throws NullPointerException at
     * getEmail, after the metadata is already built.
     */
    @JsonIgnore
    public static SPUser newEntity(SharePointSiteUser siteUser) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType("SP.User");

        SPUser result = new SPUser();
        result.setAdditionalProperty(KEY_METADATA, metadata);

        result.setAdditionalProperty(KEY_EMAIL, siteUser.getEmail());
        result.setAdditionalProperty(KEY_TITLE, siteUser.getTitle());

        return result;
    }

    /**
     * Each getter casts the raw stored object, so a value of another type under the key, such as a
     * Long where Integer is expected, throws ClassCastException at the call.
     */
    @JsonIgnore
    public Boolean getIsHiddenInUI() {
        return (Boolean) this.get(KEY_IS_HIDDEN_UI);
    }

    @JsonIgnore
    public String getLoginName() {
        return (String) this.get(KEY_LOGIN_NAME);
    }

    @JsonIgnore
    public String getEmail() {
        return (String) this.get(KEY_EMAIL);
    }

    @JsonIgnore
    public Boolean getIsEmailAuthenticationGuestUser() {
        return (Boolean) this.get(KEY_IS_EMAIL_AUTH_GUEST_USER);
    }

    @JsonIgnore
    public Boolean getIsShareByEmailGuestUser() {
        return (Boolean) this.get(KEY_IS_SHARE_BY_EMAIL_GUEST_USER);
    }

    @JsonIgnore
    public String getExpiration() {
        return (String) this.get(KEY_EXPIRATION);
    }

    @JsonIgnore
    public String getTitle() {
        return (String) this.get(KEY_TITLE);
    }

    @JsonIgnore
    public Boolean getIsSiteAdmin() {
        return (Boolean) this.get(KEY_IS_SITE_ADMIN);
    }

    /**
     * UserId holds a nested SPUserId object, not a string; SPUserId.newEntity shows how one is
     * built from a site user.
     */
    @JsonIgnore
    public SPUserId getUserId() {
        return (SPUserId) this.get(KEY_USER_ID);
    }

    @JsonProperty(KEY_USER_ID)
    public void setUserId(SPUserId userId) {
        setAdditionalProperty(KEY_USER_ID, userId);
    }

    @JsonIgnore
    public String getUserPrincipalName() {
        return (String) this.get(KEY_USER_PRINCIPAL_NAME);
    }

    /**
     * Returns the boxed Integer; if get returns null, a caller unboxing into an int gets a
     * NullPointerException.
     */
    @JsonIgnore
    public Integer getId() {
        return (Integer) this.get(KEY_ID);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(SPMetadata metadata) {
        setAdditionalProperty(KEY_METADATA, metadata);
    }

    @JsonIgnore
    public Integer getPrincipalType() {
        return (Integer) this.get(KEY_PRINCIPAL_TYPE);
    }

    /**
     * Shows only Id, Title and UPN; if all three are unset and get returns null, it prints
     * SPUser{id: null, title: 'null', UPN : 'null'}.
     */
    @Override
    public String toString() {
        return "SPUser{" +
                "id: " + this.getId() +
                ", title: '" + this.getTitle() + "'" +
                ", UPN : '" + this.getUserPrincipalName() + "'" +
                '}';
    }
}
