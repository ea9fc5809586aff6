/*
 * Restores site groups, their role definitions and members, and user role assignments on a target
 * site from a JSON snapshot stored with the source savepoint. doHandle loads and parses the
 * snapshot file. For each group in d.results, except those whose LoginName contains one of the two
 * inner-site markers, it posts role definitions from "permisions" and then users from "users".
 * After that it posts the user role assignments from "roleassignments". Every request goes to
 * targetParentSiteWebUrl when it is set and to targetSite.webUrl otherwise. A few known SharePoint
 * error texts are tolerated, and anything else is logged and rethrown. A call that returns
 * normally always yields null.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ThrowableUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.models.extensions.Site;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointSiteGroupsRecoveryHandler extends AbstractHandler<String, SharePointSessionFactory<?, ?>> {

    /**
     * Set by init, which must be called before handling. sharePointSiteRow is used only for its
     * name in warnings.
     */
    private SharePointSiteRow sharePointSiteRow;
    private Site targetSite;
    private String targetParentSiteWebUrl;

    private static final Gson gson = SerializationUtils.getSharedGsonInstance();
    /**
     * These texts are matched as substrings of exception messages. The first is tolerated when
     * posting site permissions, and the second and third when adding users to a group.
     */
    final String GROUP_ERROR_NOT_FOUND_1 = "Value does not fall within the expected range";
    final String GROUP_ERROR_NOT_FOUND_2 = "Group cannot be found";
    final String GROUP_ERROR_NOT_FOUND_3 = "The user does not exist or is not unique.";

    /**
     * Groups whose LoginName contains either text are not restored.
     */
    private static final String GROUP_INNER_SITE_01 = "Limited Access";
    private static final String GROUP_INNER_SITE_02 = "SharingLinks";

    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow,
                     Site targetSite, String targetParentSiteWebUrl) {
        super.init(sessionFactory);
        this.sharePointSiteRow = sharePointSiteRow;
        this.targetSite = targetSite;
        this.targetParentSiteWebUrl = targetParentSiteWebUrl;
    }

    @Override
    protected String doHandle() {
        try {
            PointRow pointRow = RepositoryUtil.getSourceSavepoint(this.getSessionFactory());

            // When the source point cannot carry site permissions, there is nothing to restore and
            // null is returned.
            if (!SharePointUtils.canExistSitePermission(pointRow)) {
                return null;
            }

            File metadataFile;
            try {
                // Any failure to fetch the blob is treated like a missing file: a warning is
                // logged and the step ends with null instead of failing.
                metadataFile = this.getSessionFactory().getDaoFactory().getFileDao().getFile(pointRow, pointRow, BlobPrefix.OFFICE365_SITE_PERMISSIONS_GROUPS);
            } catch (Exception e) {
                metadataFile = null;
            }

            final String message = "File with permissions for site metadata not found. List \"{}\".";
            if (Objects.isNull(metadataFile)) {
                this.getSessionFactory().warn(message, sharePointSiteRow.getName());
                return null;
            } else if (!metadataFile.exists() || metadataFile.isDirectory()) {
                this.getSessionFactory().warn(message, sharePointSiteRow.getName());
                return null;
            }

            JsonObject jsonObject;
            // The snapshot is read as UTF-8, and try-with-resources closes the reader even if
            // parsing throws.
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(metadataFile, StandardCharsets.UTF_8))) {
                jsonObject = gson.fromJson(bufferedReader, JsonObject.class);
            }

            // Expected shape: "d" with "results" holding the groups, "permisions" and "users"
            // keyed by group id with each value having d.results, and "roleassignments" with
            // d.results.
            if(Objects.nonNull(jsonObject) && jsonObject.isJsonObject() & !jsonObject.isJsonNull()
                    && jsonObject.has("d"))
            {
                JsonObject d = jsonObject.get("d").getAsJsonObject();
                if(d.isJsonObject() && !d.isJsonNull()
                        && d.has("results")
                )
                {
                    JsonArray results = d.get("results").getAsJsonArray();

                    if(results.isJsonArray()&& !results.isJsonNull()) {

                        // Each kept group entry must have string "LoginName" and "Id" members. Its
                        // Id becomes the key looked up in "permisions" and "users".
                        List<String> groupIds = results.asList().stream()
                                .filter(Objects::nonNull)
                                .filter(element -> element.isJsonObject() && !element.isJsonNull())
                                .filter(element -> !element.getAsJsonObject().get("LoginName").getAsString().contains(GROUP_INNER_SITE_01)
                                        && !element.getAsJsonObject().get("LoginName").getAsString().contains(GROUP_INNER_SITE_02))
                                .map(el -> {
                                    return el.getAsJsonObject().get("Id").getAsString();
                                })
                                .collect(Collectors.toList());

                        // For each group, role definitions are posted before users are added.
                        if (!groupIds.isEmpty()) {
                            for (String groupId : groupIds) {
                                JsonObject permissionsGroups = jsonObject.getAsJsonObject("permisions");
                                JsonObject usersGroups = jsonObject.getAsJsonObject("users");

                                addPermissionsToGroup(groupId, permissionsGroups);
                                addUsersToGroup(groupId, usersGroups);

                            }
                        }

                        // Role assignments are processed only when the group list shape exists,
                        // and they still run when no group survived the filter.
                        JsonObject roleAssignmentsObj = jsonObject.getAsJsonObject("roleassignments");
                        if (Objects.nonNull(roleAssignmentsObj) && roleAssignmentsObj.isJsonObject() && !roleAssignmentsObj.isJsonNull()) {
                            addRoleAssignments(roleAssignmentsObj);
                        }
                    }
                }
            }


        } catch (Throwable e) {
            // Throwable is caught, so CommonExceptions thrown by the helpers are logged here as
            // well and then wrapped again.
            this.getSessionFactory().error(e);
            throw CommonException.build(e);
        }


        return null;
    }

    /**
     * Adds each stored member of one group to the target site group, with one POST per user. The
     * body carries the user's LoginName and __metadata type "SP.User". "Group cannot be found" and
     * "user does not exist" errors are skipped, and the null response is then logged.
     */
    private void addUsersToGroup(String groupId, JsonObject usersGroups) {
        if (Objects.nonNull(usersGroups) && usersGroups.isJsonObject() && !usersGroups.isJsonNull()
                && !usersGroups.get(groupId).isJsonNull()) {
            JsonObject groupUsersObject = usersGroups.getAsJsonObject(groupId);
            if (Objects.nonNull(groupUsersObject)) {
                List<JsonElement> groupUsers = groupUsersObject.get("d").getAsJsonObject().get("results").getAsJsonArray().asList();
                if (!groupUsers.isEmpty()) {

                    for (JsonElement user : groupUsers) {
                        if (user.getAsJsonObject().isJsonObject()) {
                            JsonObject postedBodyObj = new JsonObject();
                            postedBodyObj.addProperty("LoginName", user.getAsJsonObject().get("LoginName").getAsString());
                            // The __metadata object is built by parsing a literal JSON snippet.
                            postedBodyObj.add("__metadata", gson.fromJson
                                    ("{ " +
                                            "\"type\": \"SP.User\" " +
                                            "}", JsonObject.class).getAsJsonObject());
                            String postedBody = gson.toJson(postedBodyObj);

                            String responseOData = null;
                            try {
                                responseOData = this.getSessionFactory().getGateFactory().getSharePointApiGate()
                                        .postSiteUserToGroups((Objects.nonNull(targetParentSiteWebUrl) ? targetParentSiteWebUrl : targetSite.webUrl), groupId, postedBody);
                            } catch (Exception ex) {
                                if (!ex.getMessage().contains(GROUP_ERROR_NOT_FOUND_2)
                                        && !ex.getMessage().contains(GROUP_ERROR_NOT_FOUND_3)) {
                                    throw CommonException.build(ex);
                                }
                            }
                            this.getSessionFactory().info(responseOData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Grants the stored role definitions to one group, with one POST per definition. The body has
     * principalId set to the group id and roleDefId set to the definition's Id. Each POST is
     * preceded by a breakInheritanceSitePermissions call on the same site URL, so with n
     * definitions that call is made n times. A "Value does not fall within the expected range"
     * error is skipped, and any other error is rethrown.
     */
    private void addPermissionsToGroup(String groupId, JsonObject permissionsGroups) {
        if (Objects.nonNull(permissionsGroups) && permissionsGroups.isJsonObject() && !permissionsGroups.isJsonNull()
                && !permissionsGroups.get(groupId).isJsonNull()) {
            JsonObject permissionsObject = permissionsGroups.getAsJsonObject(groupId);
            if (Objects.nonNull(permissionsObject)
            ) {
                List<JsonElement> permisionsArr = permissionsObject.get("d").getAsJsonObject().get("results").getAsJsonArray().asList();
                if (!permisionsArr.isEmpty()) {

                    for (JsonElement permision : permisionsArr) {
                        if (permision.getAsJsonObject().isJsonObject()) {
                            JsonObject postedBodyObj = new JsonObject();
                            postedBodyObj.addProperty("principalId", groupId);
                            postedBodyObj.addProperty("roleDefId", permision.getAsJsonObject().get("Id").getAsString());
                            String postedBody = gson.toJson(postedBodyObj);

                            String responseOData = null;
                            // Computed once as an effectively final local, because it is captured
                            // by the lambda below.
                            String siteWebUrl = (Objects.nonNull(targetParentSiteWebUrl) ? targetParentSiteWebUrl : targetSite.webUrl);

                            ThrowableUtils.silentlyContinue(
                                    () -> this.getSessionFactory().getGateFactory().getSharePointApiGate().breakInheritanceSitePermissions(siteWebUrl),
                                    null
                            );

                            try {
                                responseOData = this.getSessionFactory().getGateFactory().getSharePointApiGate()
                                        .postSitePermissions(siteWebUrl, postedBody);
                            } catch (Exception ex) {
                                if (!ex.getMessage().contains(GROUP_ERROR_NOT_FOUND_1)) {
                                    throw CommonException.build(ex);
                                }
                            }

                            this.getSessionFactory().info(responseOData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only assignments that have __metadata, Member and RoleDefinitionBindings and whose
     * Member.__metadata.type equals "SP.User". It then posts each kept assignment through
     * addRoleAssignment, so group principals are not re-assigned here.
     */
    private void addRoleAssignments(JsonObject roleAssignments) {
        if(!roleAssignments.has("d"))
        {
            return;
        }

        JsonObject dEl = roleAssignments.get("d").getAsJsonObject();
        if(!dEl.has("results"))
        {
            return;
        }
        // This reads the same "d" object as dEl again.
        List<JsonElement> roleAssignmentList = roleAssignments.get("d").getAsJsonObject().get("results").getAsJsonArray().asList();

        if (roleAssignmentList.isEmpty())
        {
            return;
        }

        roleAssignmentList.stream()
                .filter(el -> el.getAsJsonObject().isJsonObject())
                .filter(el -> el.getAsJsonObject().has("__metadata")
                        && el.getAsJsonObject().has("Member")
                        && el.getAsJsonObject().has("RoleDefinitionBindings"))
                .filter(el -> {
                    boolean found = false;
                    JsonObject member = el.getAsJsonObject().get("Member").getAsJsonObject();
                    JsonObject roleDefinitionBindings = el.getAsJsonObject().get("RoleDefinitionBindings").getAsJsonObject();

                    if (member.isJsonObject() && !member.isJsonNull() && roleDefinitionBindings.isJsonObject() && !roleDefinitionBindings.isJsonNull()) {
                        JsonObject metaData = member.getAsJsonObject("__metadata");
                        if (metaData.isJsonObject() && !metaData.isJsonNull()
                                && metaData.has("type") && metaData.get("type").getAsString().equals("SP.User")) {

                            found = true;
                        }
                    }
                    return found;
                })
                .forEach(el -> {
                    addRoleAssignment(el.getAsJsonObject());
                });
    }

    /**
     * Posts one site permission for each role definition binding, but only when Member.Id equals
     * PrincipalId as strings. For example, PrincipalId "7" with Member Id "7" and bindings with
     * Ids "5" and "6" posts roleDefId "5" and then "6". A Member Id of "8" posts nothing. Range
     * errors are skipped as in addPermissionsToGroup.
     */
    private void addRoleAssignment(JsonObject roleAssignment) {
        String principalId = roleAssignment.get("PrincipalId").getAsString();

        JsonObject member = roleAssignment.get("Member").getAsJsonObject();
        JsonObject roleDefinitionBindings = roleAssignment.get("RoleDefinitionBindings").getAsJsonObject();

        if (roleDefinitionBindings.has("results")) {
            List<JsonElement> roleDefinitionBindingsArr = roleDefinitionBindings.get("results").getAsJsonArray().asList();
            if (!roleDefinitionBindingsArr.isEmpty()) {
                for (JsonElement roleDefinitionBinding : roleDefinitionBindingsArr) {

                    String roleDefId = roleDefinitionBinding.getAsJsonObject().get("Id").getAsString();
                    String memberId = member.get("Id").getAsString();

                    if (memberId.equals(principalId)) {
                        JsonObject postedBodyObj = new JsonObject();
                        postedBodyObj.addProperty("principalId", principalId);
                        postedBodyObj.addProperty("roleDefId", roleDefId);
                        String postedBody = gson.toJson(postedBodyObj);

                        String responseOData = null;
                        try {
                            responseOData = this.getSessionFactory().getGateFactory().getSharePointApiGate()
                                    .postSitePermissions((Objects.nonNull(targetParentSiteWebUrl) ? targetParentSiteWebUrl : targetSite.webUrl), postedBody);
                        } catch (Exception ex) {
                            if (!ex.getMessage().contains(GROUP_ERROR_NOT_FOUND_1)) {
                                throw CommonException.build(ex);
                            }
                        }

                        this.getSessionFactory().info(responseOData);
                    }
                }
            }
        }
    }
}
