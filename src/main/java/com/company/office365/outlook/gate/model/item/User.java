/*
 * Graph user fields read or written with Jackson: account state, display name, mail nickname,
 * principal name and the initial password profile, with the id from BaseResponse.
 */
package com.company.office365.outlook.gate.model.item;

/**
 * A Microsoft Graph user (an item of "users"), or the user or group of an owner identity, which
 * carries only id and display name.
 */
public class User extends BaseResponse {

    /**
     * A boxed Boolean, so an unset flag stays null and is told apart from false.
     */
    private Boolean accountEnabled;
    private String displayName;
    private String mailNickname;
    private String userPrincipalName;
    /**
     * The initial password given to a created user, and whether it must change at first sign-in.
     */
    private PasswordProfile passwordProfile;

    public Boolean getAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(Boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMailNickname() {
        return mailNickname;
    }

    public void setMailNickname(String mailNickname) {
        this.mailNickname = mailNickname;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public PasswordProfile getPasswordProfile() {
        return passwordProfile;
    }

    public void setPasswordProfile(PasswordProfile passwordProfile) {
        this.passwordProfile = passwordProfile;
    }
}
