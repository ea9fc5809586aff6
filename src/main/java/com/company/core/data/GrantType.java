package com.company.core.data;

/**
 * OAuth2 grants used to sign in to Microsoft 365.
 */
public enum GrantType {
    PASSWORD("password"),
    CLIENT_CREDENTIALS("client_credentials");

    private final String value;

    GrantType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
