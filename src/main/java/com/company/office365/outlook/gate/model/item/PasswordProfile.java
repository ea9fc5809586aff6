package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The initial password of a Graph user that is created, and whether it has to be changed at the
 * first sign-in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordProfile {

    private Boolean forceChangePasswordNextSignIn;
    private String password;

    public Boolean getForceChangePasswordNextSignIn() {
        return forceChangePasswordNextSignIn;
    }

    public void setForceChangePasswordNextSignIn(Boolean forceChangePasswordNextSignIn) {
        this.forceChangePasswordNextSignIn = forceChangePasswordNextSignIn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
