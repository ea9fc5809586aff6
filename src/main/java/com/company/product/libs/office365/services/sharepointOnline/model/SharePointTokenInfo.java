package com.company.product.libs.office365.services.sharepointOnline.model;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The sign-in cookies of a SharePoint Online user, FedAuth and rtFa, and when they expire.
 */
public class SharePointTokenInfo {

    private final Pair<String, String> accessToken;

    private final long expiryDate;

    public SharePointTokenInfo(Pair<String, String> accessToken, long expiryDate) {
        this.accessToken = accessToken;
        this.expiryDate = expiryDate;
    }

    /**
     * The values of the FedAuth (left) and rtFa (right) cookies.
     */
    public Pair<String, String> getAccessToken() {
        return accessToken;
    }

    /**
     * Epoch milliseconds at which the cookies expire.
     */
    public long getExpiryDate() {
        return expiryDate;
    }
}
