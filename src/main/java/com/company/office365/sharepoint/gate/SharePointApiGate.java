/*
 * Declares the REST-style SharePoint operations, each taking a site URL and mostly returning the
 * raw response body as a string. It covers list fields and items, folders and files, site groups,
 * users and permissions. A flag lets callers mark that the access token must be refreshed before
 * the next call.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.office365.sharepoint.data.SharePointSessionFactory;

import java.io.File;
import java.io.InputStream;
import java.util.function.Consumer;

public interface SharePointApiGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>> {
    /**
     * listName and listDisplayName tell whether the list is a service list, for which a forbidden
     * error is only warned about.
     */
    String getListFields(String siteUrl, String listId, String listName, String listDisplayName);

    String postListField(String siteUrl, String listId, String body);

    /**
     * Returns a boolean result instead of a response body.
     */
    boolean updateListField(String siteUrl, String listId, String fieldId, String body);

    String postListItems(String siteUrl, String listId, String body);

    String mergeListItem(String siteUrl, String listId, String itemId, String body);

    String getListItem(String siteUrl, String listId, String itemId);

    String getListItemByGUID(String siteUrl, String listId, String guid);

    String getList(String siteUrl, String listId);

    String getFolderItems(String siteUrl, String folderPath);


    String createFolder(String siteUrl, String folderPath, String jsonData);


    String addFile(String siteUrl, String folderPath, String fileName, File file);

    /**
     * Hands the file content stream to the consumer rather than returning it; the boolean reports
     * the outcome.
     */
    boolean getFile(String siteUrl, String filePath, Consumer<InputStream> consumer);


    /**
     * Together with the two methods that follow, reads, sets and clears the shared refresh-token
     * flag.
     */
    boolean isNeedToRefreshAccessToken();

    void setNeedToRefreshAccessToken();

    void clearNeedToRefreshAccessToken();

    String getSiteGroups(String siteUrl);

    String getRolesAssignmentsForSite(String siteUrl);

    String getSiteUsersByGroupId(String siteUrl, String id);

    String getSitePermissionsByGroupId(String siteUrl, String id);

    String getSiteUsers(String siteUrl);

    String ensureUser(String siteUrl, String body);

    /**
     * Looks up one site user by login name.
     */
    String getsSiteUserByLoginName(String siteUrl, String loginName);

    String postSitePermissions(String siteUrl, String body);

    /**
     * Takes no body and returns nothing.
     */
    void breakInheritanceSitePermissions(String siteUrl);

    String postSiteUserToGroups(String siteUrl, String groupId, String body);

    String getUserFromSiteUserInfoListByLoginName(String siteUrl, String loginName);

    String postUserToSite(String siteUrl, String body);
}
