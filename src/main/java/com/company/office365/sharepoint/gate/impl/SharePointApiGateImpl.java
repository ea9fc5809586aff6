/*
 * Builds SharePoint REST URLs of the form <siteWebUrl>/_api/Web/... for lists, list items, fields,
 * folders, files, site users, groups and role assignments. Each method then hands the URL to a
 * GET, JSON-POST, upload or download helper of the base class. Every URL goes through
 * GateCriteria.create(...).getUri(), and some methods then replace spaces with %20. Failure
 * handling differs by method: some pass a label to a masking helper, some log through
 * processLogException and return "" or false, and postUserToSite returns null. getFile alone
 * builds its own HttpGet with an OAuth2 token when the session has no client secret; it also uses
 * the inherited sharePointOnlineHelper.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.function.Consumer;

import org.apache.http.client.methods.HttpGet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SharePoint Office 365 API gate implementation.
 */
@Component
@Scope("prototype")
public class SharePointApiGateImpl extends BaseSharePointApiAuthorizationTokenHolderGate
    implements SharePointApiGate
{
    /**
     * Percent-encoded space. Some methods apply it to the URI after getUri(); the siteuserinfolist
     * filter is built with it directly.
     */
    private final String ESCAPED_SPACE = "%20";

    /**
     * With END_SUFFIX this wraps an id into OData GUID key syntax, so the list segment takes the
     * form Lists(guid'<listId>').
     */
    private final String GUID_PREFIX = "(guid'";
    /**
     * With END_SUFFIX this wraps string keys such as server-relative paths, group ids and login
     * names, e.g. GetFolderByServerRelativeUrl('/sites/a/Lib').
     */
    private final String BEGIN_SUFFIX = "('";
    private final String END_SUFFIX = "')";

    @Override
    public String getListFields(String siteWebUrl, String listId,
                                String listName, String listDisplayName)
    {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Fields"))
                .getUri();

        getSessionFactory().debug(
                "Getting list fields (URL = \"{}\", list id = \"{}\", list display  name = \"{}\")...",
                requestUrl, listId, listDisplayName);

        // Starts as an empty string, so if a forbidden service-list failure is only logged as a
        // warning, the method logs and returns "" rather than null.
        String result = "";

        try
        {
            result = getMaskedByRuntimeException(siteWebUrl, requestUrl, true);
        }
        catch (Throwable t)
        {
            // The message is built once, before the branch, so the warning path and the throwError
            // path report the same text.
            String errorMessage = String.format("Cannot get list fields (URL = \"%s\", list id = \"%s\", "
                    + "list display name = \"%s\"), cause: %s",
                    requestUrl, listId, listDisplayName, t.getMessage());

            // Only a forbidden response on a list that SharePointUtils.isServiceList marks as a service
            // list is downgraded to a warning. Every other Throwable, including Errors, goes to
            // throwError.
            if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(t) && SharePointUtils.isServiceList(
                    sharePointPropertyHolder, listName, listDisplayName))
            {
                getSessionFactory().warn(errorMessage);
            }
            else
            {
                throwError(errorMessage, t);
            }
        }

        // On the warning path this debug line logs the empty result.
        getSessionFactory()
            .debug("List fields (URL = \"{}\", list id = \"{}\", list display name = \"{}\") has been got:\n{}",
        requestUrl, listId, listDisplayName, result);

        return result;
    }

    @Override
    public String postListField(String siteWebUrl, String listId, String jsonData)
    {
        // Unlike the item methods, the spaces in this URI are not replaced with %20 before
        // posting.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Fields"))
                .getUri();

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public String postListItems(String siteWebUrl, String listId, String jsonData)
    {
        // Any literal space left in the URI becomes %20; e.g. a site URL ending in "/My Site"
        // becomes "/My%20Site".
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Items"))
                .getUri()
                .replace(" ",ESCAPED_SPACE);

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public String mergeListItem(String siteWebUrl, String listId,
                                String itemId, String jsonData)
    {
        // The item key is added with wrapRoundBrackets, giving Items(<itemId>). The extra true
        // argument selects another overload of the post helper than the one postListItems uses.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Items" + StringUtils.wrapRoundBrackets(itemId)))
                .getUri()
                .replace(" ",ESCAPED_SPACE);

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData, true);
    }

    @Override
    public String getListItem(String siteWebUrl, String listId, String itemId)
    {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Items" + StringUtils.wrapRoundBrackets(itemId)))
                .getUri()
                .replace(" ",ESCAPED_SPACE);

        return getMaskingException(siteWebUrl, requestUrl, "Get list item operation",
                true);
    }

    @Override
    public String getListItemByGUID(String siteWebUrl, String listId, String uuidKey)
    {
        // The filter text contains spaces, which the replace below turns into %20, giving
        // Items?$filter=GUID%20eq%20guid'<uuidKey>'. uuidKey is inserted without any encoding.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                        "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        "Items?$filter=GUID eq guid'" + uuidKey + "'"))
                .getUri()
                .replace(" ",ESCAPED_SPACE);

        return getMaskingException(siteWebUrl, requestUrl, "Get list item operation by UUID",
                true);
    }

    @Override
    public String getList(String siteWebUrl, String listId)
    {
        // Addresses the list entity itself, with no Fields or Items segment after it.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX)
                ))

                .getUri()
                .replace(" ",ESCAPED_SPACE);

        return getMaskedByRuntimeException(siteWebUrl, requestUrl, true);
    }

    @Override
    public String getFolderItems(String siteWebUrl, String path)
    {
        // Reads the Folders collection under the given server-relative path. Spaces in the path
        // are not replaced here.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "GetFolderByServerRelativeUrl" + 
                    StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                "Folders"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get folder items operation", true);
    }

    @Override
    public String createFolder(String siteWebUrl, String path,
                               String jsonData)
    {
        // Same URL as getFolderItems; POSTing jsonData to the Folders collection asks SharePoint
        // to create the folder the body describes.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "GetFolderByServerRelativeUrl" + StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                "Folders"))
                .getUri();

        return postJsonMaskingException(siteWebUrl, requestUrl, jsonData, "Create folder operation");
    }

    @Override
    public String addFile(String siteWebUrl, String path, String fileName,
                          File file)
    {
        // fileName is encoded with StringUtils.encode before it goes inside add(url='...').
        // overwrite=true makes SharePoint replace a file of the same name instead of failing.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "GetFolderByServerRelativeUrl" + StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                "Files", "add(url='" + StringUtils.encode(fileName) + "',overwrite=true)"))
                .getUri();


        try
        {
            return uploadResource(siteWebUrl, requestUrl, file, false);
        }
        catch (SharePointOnlineServiceException e)
        {
            // Only SharePointOnlineServiceException is caught; it is logged and the method falls
            // through to return "". Other exceptions propagate to the caller.
            processLogException(requestUrl, "Add file operation", e);
        }

        return "";
    }

    @Override
    public boolean getFile(String siteWebUrl, String relativePath,
                           Consumer<InputStream> callback)
    {
        // Default URL, targeting the site given by siteWebUrl. The branch below may rewrite it.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "GetFileByServerRelativeUrl" + StringUtils.wrap(BEGIN_SUFFIX,
                        relativePath, END_SUFFIX), "$value"))
                .getUri();



        try
        {
            // With no client secret in the session, the download is done by hand with an OAuth2
            // bearer token instead of downloadResource.
            if(StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory())))
            {
                //replace site url for all/private images except 'Reserved_Image'
                if(!relativePath.contains("Reserved_Image")) {
                    // A leading slash is expected, so "/sites/team/Lib/a.png" splits into "",
                    // "sites", "team", "Lib", "a.png". paths[1] and paths[2] then give the site
                    // segments. Any other path is resolved against the root site collection.
                    String[] paths = relativePath.split("/");

                    // length > 3 keeps paths[2] in range and requires at least one segment after
                    // the site name. "/sites/team/Lib/a.png" (length 5) maps to <base>/sites/team,
                    // while "/sites/team" (length 3) falls back to the root. A path without a
                    // leading slash shifts the segments, so it also resolves against the root.
                    boolean underSiteCollection = paths.length > 3
                            && ("sites".equalsIgnoreCase(paths[1]) || "teams".equalsIgnoreCase(paths[1]));
                    String newSiteUrl = underSiteCollection
                            ? String.join("/", SharePointUtils.getBaseSiteUrl(siteWebUrl), paths[1], paths[2])
                            : SharePointUtils.getBaseSiteUrl(siteWebUrl);

                    requestUrl = GateCriteria.create(String.join("/", newSiteUrl, "_api", "Web",
                            "GetFileByServerRelativeUrl" + StringUtils.wrap(BEGIN_SUFFIX,
                                    relativePath, END_SUFFIX), "$value"))
                            .getUri();


                }

                // The token is requested for the base site URL of siteWebUrl, even when the
                // request was redirected to a site collection under /sites or /teams.
                String token = getSessionFactory().getGateFactory().getOAuth2Gate()
                        .authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl) , null);

                // The URL is encoded first because HttpGet(String) parses it with URI.create,
                // which throws IllegalArgumentException on characters such as raw spaces.
                HttpGet getRequest = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true));

                // Uses the long request configuration from SharePointOnlineUtils, since the
                // response body is file content streamed to the callback.
                getRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());
                getRequest.addHeader("Accept", "application/json;odata=verbose");

                getRequest.addHeader("Authorization", token);

                // execQuery passes the response stream to callback, so the caller consumes the
                // file content inside that consumer.
                sharePointOnlineHelper.execQuery(getRequest, callback);
            }
            else
            {
                downloadResource(siteWebUrl, requestUrl, callback);
            }
            // true means only that neither branch threw a SharePointOnlineServiceException.
            return true;
        }
        catch (SharePointOnlineServiceException e)
        {
            // The log shows requestUrl as last assigned, which is the rewritten site-collection
            // URL when the branch above replaced it.
            processLogException(requestUrl, "Get file operation", e);
            return false;
        }
    }

    @Override
    public boolean updateListField(String siteWebUrl, String listId,
                                   String fieldId, String jsonData)
    {
        // Targets one field of one list, Lists(guid'<listId>')/Fields(guid'<fieldId>'), both keyed
        // by GUID.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                "Fields" + StringUtils.wrap(GUID_PREFIX, fieldId, END_SUFFIX)))
                .getUri();

        try
        {
            // The response body is discarded; the caller only learns success (true) or a logged
            // SharePointOnlineServiceException (false).
            postJson(siteWebUrl, requestUrl, jsonData, true);
            return true;
        }
        catch (SharePointOnlineServiceException e)
        {
            processLogException(requestUrl, "Update list field operation", e);
            return false;
        }
    }


    @Override
    public String getSiteUsers(String siteWebUrl)
    {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "siteusers"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get site users operation", true);
    }

    @Override
    public String getSiteGroups(String siteWebUrl)
    {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "SiteGroups"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get site groups operation", true);
    }

    @Override
    public String getRolesAssignmentsForSite(String siteWebUrl)
    {
        // The OData $expand puts each assignment's Member and RoleDefinitionBindings inline, so
        // one request returns who holds which roles.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "roleassignments?$expand=Member,RoleDefinitionBindings"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get site roles assignments operation", true);
    }


    @Override
    public String getSiteUsersByGroupId(String siteWebUrl, String groupId)
    {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "SiteGroups",
                "GetById" + StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX), "Users"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get users by group id operation", true);

    }

    @Override
    public String getSitePermissionsByGroupId(String siteWebUrl, String groupId)
    {
        // groupId is used as the principal id of GetByPrincipalId, returning the role definitions
        // bound to that principal on the web.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "RoleAssignments",
                "GetByPrincipalId" + StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX), "RoleDefinitionBindings"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get users by group id operation", true);

    }

    @Override
    public String getsSiteUserByLoginName(String siteWebUrl, String loginName)
    {
        boolean alwaysEncode = true;
        // Claims-style login names are URL-encoded here, and the flag passed to
        // getMaskingException is switched to false. E.g. "i:0#.f|membership|user" becomes
        // "i%3A0%23.f%7Cmembership%7Cuser". If encode throws, the name and the flag stay
        // unchanged.
        if (loginName.contains("i:0#.f|membership|")) {
            try {
                loginName = URLEncoder.encode(loginName, "UTF-8");
                alwaysEncode = false;
            } catch (Exception ex) {
                //do nothing
            }
        }
        // The login name, possibly pre-encoded above, goes inside getbyloginname('...').
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "siteusers",
                "getbyloginname" + StringUtils.wrap(BEGIN_SUFFIX, loginName, END_SUFFIX)))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get user by logon operation", alwaysEncode);
    }

    @Override
    public String ensureUser(String siteWebUrl, String jsonData)
    {
        // jsonData carries the login name; SharePoint adds that user to the site if absent and
        // returns the user either way.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "ensureuser"))
                .getUri();

        return postJsonMaskingException(siteWebUrl, requestUrl, jsonData, "Create site ensure user operation");
    }


    @Override
    public String postSitePermissions(String siteWebUrl,String jsonData)
    {
        // jsonData is posted to addroleassignment; the principal and role definition it binds are
        // defined by the caller's JSON.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "RoleAssignments", "addroleassignment"))
                .getUri();

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);

    }

    @Override
    public void breakInheritanceSitePermissions(String siteWebUrl)
    {
        // copyRoleAssignments=true seeds the new unique permissions with the inherited
        // assignments. clearSubscopes=false leaves child objects with their own unique permissions
        // untouched.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web","breakroleinheritance(copyRoleAssignments=true, clearSubscopes=false)")).getUri();

        // Posts an empty body; the response is discarded.
        postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, "");
    }

    @Override
    public String postSiteUserToGroups(String siteWebUrl,String groupId,
                                       String jsonData)
    {
        // The group key goes in SiteGroups('<groupId>'), and jsonData posted to its Users
        // collection adds a user to that group.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "SiteGroups" +StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX),
                "Users"))
                .getUri();


        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }


    @Override
    public String getUserFromSiteUserInfoListByLoginName(String siteWebUrl, String loginName) {
        boolean alwaysEncode = true;
        if (loginName.contains("i:0#.f|membership|")) {
            try {
                loginName = URLEncoder.encode(loginName, "UTF-8");
                alwaysEncode = false;
            } catch (Exception ex) {
                //do nothing
            }
        }

        // No replace step follows, so the filter is written with %20 already, giving
        // Items?$filter=Name%20eq%20'<loginName>'. A claims name reaches this point already
        // encoded.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api",
                "Web", "siteuserinfolist",
                "Items?$filter=Name" + ESCAPED_SPACE+
                        "eq"+ESCAPED_SPACE+"'"+loginName+"'"))
                .getUri();

        return getMaskingException(siteWebUrl, requestUrl, "Get user by logon operation from siteuserinfolist", alwaysEncode);
    }

    @Override
    public String postUserToSite(String siteWebUrl, String jsonData)
    {
        // Any Exception while building the URL or posting is swallowed, and null is returned.
        // Callers must therefore check for null, unlike with the other string-returning methods
        // here.
        try
        {
            String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                    "siteusers"))
                    .getUri();

            return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
        }
        catch (Exception ex)
        {
            //do nothing
        }
        return null;
    }
}
