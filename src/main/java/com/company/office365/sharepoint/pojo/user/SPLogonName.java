/*
 * Builds a body holding a single logonName entry in claims form for a user principal name.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SPLogonName extends SPContainer implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = 351356986401408132L;

    @JsonIgnore
    public static final String KEY_LOGON_NAME = "logonName";
    
    @JsonIgnore
    public static SPLogonName newEntity(String userPrincipalName) {
        SPLogonName result = new SPLogonName();
        result.setAdditionalProperty(KEY_LOGON_NAME, String.format("i:0#.f|membership|%s", userPrincipalName));
        return result;
    }
}
