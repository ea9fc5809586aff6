/*
 * Path segments for site user requests on an Office365Gate over SharePointSiteUser: the user
 * collection, ensure-user, lookups by email or login name, site groups with their users and role
 * assignments, and the site user info list.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;

public interface SharePointSiteUserGate2 extends Office365Gate<SharePointSiteUser> {

    String SITE_USERS_PATH = "siteusers";
    String SITE_ENSURE_USER_PATH = "ensureuser";
    String GET_BY_EMAIL_PATH = "getbyemail";
    String GET_BY_LOGIN_PATH = "getbyloginname";
    String SITE_GROUPS_PATH = "SiteGroups";
    String SITE_GROUPS_GET_BY_ID = "GetById";
    String SITE_GROUPS_USERS = "Users";
    String SITE_GROUPS_ROLE_ASSIGNMENTS = "RoleAssignments";
    String SITE_GROUPS_GET_BY_PRINCIPAL_ID = "GetByPrincipalId";
    String SITE_GROUPS_ROLE_DEFINITION_BINDINGS = "RoleDefinitionBindings";
    String SITE_GROUPS_ADD_ROLE_ASSIGNMENT = "addroleassignment";
    /**
     * Carries its own arguments, copying existing role assignments and keeping sub-scopes, so it
     * is appended to a path as-is.
     */
    String SITE_GROUPS_BREAK_ROLE_INHERITANCE = "breakroleinheritance(copyRoleAssignments=true, clearSubscopes=false)";
    /**
     * Already carries an $expand query for Member and RoleDefinitionBindings, so any further query
     * parameter must be joined with an ampersand, not a second question mark.
     */
    String SITE_ROLE_ASSIGNMENTS = "roleassignments?$expand=Member,RoleDefinitionBindings";
    String SITE_USER_INFO_LIST = "siteuserinfolist";

}
