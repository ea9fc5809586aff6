/*
 * Mutable response model for a user of a SharePoint site, built on BaseResponse. Every setter
 * returns this, so a user can be filled in one chained call. Most flags are Boolean wrappers and
 * stay null until set. Whether the user has a user id is tracked apart from the name id and
 * issuer, and the SPUserId overload of setUserId sets the flag and copies both values in one step.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.sharepoint.pojo.user.SPUserId;

import java.util.Objects;

public class SharePointSiteUser extends BaseResponse {

    private String email;
    /**
     * Boolean wrappers, where null means the value was never set, which is not the same as false.
     */
    private Boolean isHiddenInUI;
    private Boolean isSiteAdmin;
    private String loginName;
    private Integer principalType;
    private String Title;
    private Boolean isUserId;
    private String nameIdIssuer;
    private String nameId;
    private Boolean isEmailAuthenticationGuestUser;
    private Boolean isShareByEmailGuestUser;
    private String expiration;
    private String userPrincipalName;
    private String parentId;

    public String getEmail() {
        return email;
    }

    /**
     * Chaining example: new SharePointSiteUser().setEmail(e).setLoginName(n) returns the same
     * instance after both assignments.
     */
    public SharePointSiteUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public Boolean isHiddenInUI() {
        return isHiddenInUI;
    }

    public SharePointSiteUser setHiddenInUI(Boolean hiddenInUI) {
        isHiddenInUI = hiddenInUI;
        return this;
    }

    public Boolean isSiteAdmin() {
        return isSiteAdmin;
    }

    public SharePointSiteUser setSiteAdmin(Boolean siteAdmin) {
        isSiteAdmin = siteAdmin;
        return this;
    }

    public String getLoginName() {
        return loginName;
    }

    public SharePointSiteUser setLoginName(String loginName) {
        this.loginName = loginName;
        return this;
    }

    public Integer getPrincipalType() {
        return principalType;
    }

    public SharePointSiteUser setPrincipalType(Integer principalType) {
        this.principalType = principalType;
        return this;
    }

    public String getTitle() {
        return Title;
    }

    public SharePointSiteUser setTitle(String title) {
        Title = title;
        return this;
    }

    public String getNameIdIssuer() {
        return nameIdIssuer;
    }

    public SharePointSiteUser setNameIdIssuer(String nameIdIssuer) {
        this.nameIdIssuer = nameIdIssuer;
        return this;
    }

    public String getNameId() {
        return nameId;
    }

    public SharePointSiteUser setNameId(String nameId) {
        this.nameId = nameId;
        return this;
    }

    public Boolean isEmailAuthenticationGuestUser() {
        return isEmailAuthenticationGuestUser;
    }

    public SharePointSiteUser setEmailAuthenticationGuestUser(Boolean emailAuthenticationGuestUser) {
        isEmailAuthenticationGuestUser = emailAuthenticationGuestUser;
        return this;
    }

    public Boolean isShareByEmailGuestUser() {
        return isShareByEmailGuestUser;
    }

    public SharePointSiteUser setShareByEmailGuestUser(Boolean shareByEmailGuestUser) {
        isShareByEmailGuestUser = shareByEmailGuestUser;
        return this;
    }

    public String getExpiration() {
        return expiration;
    }

    public SharePointSiteUser setExpiration(String expiration) {
        this.expiration = expiration;
        return this;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public SharePointSiteUser setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public SharePointSiteUser setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    /**
     * Unboxes isUserId, so one of the setUserId overloads must have run first; on a null flag the
     * call throws NullPointerException.
     */
    public boolean hasUserId() {
        return isUserId;
    }

    /**
     * Only the flag changes; name id and issuer keep whatever values they held.
     */
    public SharePointSiteUser setUserId(Boolean userId) {
        isUserId = userId;
        return this;
    }

    /**
     * A call to setUserId with a bare null literal does not compile, since both overloads accept
     * it; cast to SPUserId or Boolean to choose one.
     */
    public SharePointSiteUser setUserId(SPUserId userId) {
        if (Objects.nonNull(userId)) {
            // A present id sets the flag and copies its name id and issuer through the chained
            // setters.
            return this.setUserId(true)
                    .setNameId(userId.getNameId())
                    .setNameIdIssuer(userId.getNameIdIssuer());
        } else {
            // An absent id only sets the flag to false; any earlier name id and issuer remain.
            return this.setUserId(false);
        }
    }
}
