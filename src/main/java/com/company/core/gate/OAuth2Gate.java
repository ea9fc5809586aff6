package com.company.core.gate;

import com.company.core.data.GrantType;

/**
 * Signs in to Microsoft 365 and hands out the "Authorization" header value for a resource.
 */
public interface OAuth2Gate {

    /**
     * @param force     ask for a new token even when a valid one is cached
     * @param resource  the resource (a SharePoint site URL) the token is for; null for Microsoft Graph
     * @param grantType the grant to sign in with; null picks it from the credentials of the request
     * @return the header value, "Bearer " and the token
     */
    String authorizationToken(boolean force, String resource, GrantType grantType);

    /**
     * Whether the signed-in account was granted any of the given permissions.
     */
    boolean hasPermission(String[] permissions);
}
