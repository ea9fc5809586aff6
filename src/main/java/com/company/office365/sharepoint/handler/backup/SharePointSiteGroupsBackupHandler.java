/*
 * Saves a site's groups, their members, their permissions and the site's role assignments as one
 * JSON blob under the backup point. It fetches the site groups response and keeps groups whose
 * LoginName contains neither "Limited Access" nor "SharingLinks". For each kept group it adds the
 * users and the permissions, keyed by group Id, into "users" and "permisions" objects on that same
 * response object, then adds the role assignments under "roleassignments". init must be called
 * first to supply the point and site rows. The saved byte count is added to both the total and
 * processed size counters.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.data.BlobPrefix;
import com.company.product.util.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteGroupsBackupHandler extends AbstractSharePointHandler<Void> {

    private SharePointSiteRow sharePointSiteRow;

    private PointRow pointRow;

    /**
     * Shared Gson instance, used both to parse each API response and to serialize the final
     * object.
     */
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    private static final String LIMITED_ACCESS_GROUP_MARKER = "Limited Access";

    private static final String SHARING_LINKS_GROUP_MARKER = "SharingLinks";

    public void init(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        super.init(sessionFactory);
        this.sharePointSiteRow = sharePointSiteRow;
        this.pointRow = pointRow;
    }

    @Override
    protected Void doHandle() {
        final String siteGroups = getSessionFactory().getGateFactory()
                .getSharePointApiGate().getSiteGroups(sharePointSiteRow.getWebUrl());
        // A null or empty response parses to null, which sends control to the else branch that
        // saves "{}".
        JsonObject jsonObject = gson.fromJson(siteGroups, JsonObject.class);
        if (Objects.nonNull(jsonObject)) {
            if (jsonObject.isJsonObject() && !jsonObject.isJsonNull()) {
                // The response is expected to be shaped as {"d":{"results":[...]}}; without "d" it
                // is saved as fetched, with no users, permissions or role assignments added.
                if (jsonObject.has("d")) {
                    final JsonObject d = jsonObject.get("d").getAsJsonObject();
                    if (d.isJsonObject() && !d.isJsonNull() && d.has("results")) {
                        final JsonArray results = d.get("results").getAsJsonArray();
                        if (results.isJsonArray() && !results.isJsonNull()) {
                            // Each kept element must have string LoginName and Id members, since a
                            // missing one throws out of doHandle. For example, LoginName "Limited
                            // Access System Group" is dropped, and "Owners" keeps its Id.
                            List<String> groupIds = results
                                    .asList()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .filter(e -> (e.isJsonObject() && !e.isJsonNull()))
                                    .filter(f -> !f.getAsJsonObject().get("LoginName").getAsString()
                                            .contains(LIMITED_ACCESS_GROUP_MARKER)
                                            && !f.getAsJsonObject().get("LoginName").getAsString()
                                            .contains(SHARING_LINKS_GROUP_MARKER))
                                    .map(el -> el.getAsJsonObject().get("Id").getAsString())
                                    .collect(Collectors.toList());
                            // With no groups left, the "users" and "permisions" keys are not
                            // added, but role assignments are still fetched.
                            if (!groupIds.isEmpty()) {
                                JsonObject usersGroups = new JsonObject();
                                JsonObject permisionsGroups = new JsonObject();
                                for (String groupId : groupIds) {
                                    // Users and permissions are fetched in separate try blocks, so
                                    // one failing call only leaves that group's key out of its own
                                    // object.
                                    try {
                                        final String jsonUsersInGroup = getSessionFactory().getGateFactory()
                                                .getSharePointApiGate().getSiteUsersByGroupId(sharePointSiteRow.getWebUrl(), groupId);
                                        JsonObject jsonUsersInGroupObject = gson.fromJson(jsonUsersInGroup, JsonObject.class);
                                        usersGroups.add(groupId, jsonUsersInGroupObject);
                                    } catch (Exception ignored) {
                                        // users of a group that cannot be read are skipped
                                    }
                                    try {
                                        final String jsonPermissionsInGroup = getSessionFactory().getGateFactory()
                                                .getSharePointApiGate().getSitePermissionsByGroupId(sharePointSiteRow.getWebUrl(), groupId);
                                        JsonObject jsonPermissionsInGroupObject = gson.fromJson(jsonPermissionsInGroup, JsonObject.class);
                                        permisionsGroups.add(groupId, jsonPermissionsInGroupObject);
                                    } catch (Exception ignored) {
                                        // permissions of a group that cannot be read are skipped
                                    }
                                }
                                jsonObject.add("users", usersGroups);
                                // The key is spelled exactly "permisions", and anything reading
                                // the saved blob depends on that spelling.
                                jsonObject.add("permisions", permisionsGroups);
                            }
                            // roleassignments section
                            String siteRolesAssignments = getSessionFactory()
                                    .getGateFactory()
                                    .getSharePointApiGate()
                                    .getRolesAssignmentsForSite(sharePointSiteRow.getWebUrl());
                            // This call is outside any try, so its failure leaves doHandle and
                            // nothing is saved.
                            JsonObject jsonSiteRolesAssignmentsObj = gson.fromJson(siteRolesAssignments, JsonObject.class);
                            jsonObject.add("roleassignments", jsonSiteRolesAssignmentsObj);
                        }
                    }
                }
            } else {
                jsonObject = new JsonObject();
            }
        } else {
            jsonObject = new JsonObject();
        }
        // For an empty object this yields "{}", which is not empty, so a blob is still written.
        String resultForSaving = gson.toJson(jsonObject);
        if (StringUtils.notEmpty(resultForSaving)) {
            // The point row is passed both as the point and as the owner of the blob, and the
            // prefix files it as site permissions groups. The returned size is what the counters
            // receive.
            final long fileSize = getSessionFactory().getDaoFactory()
                    .getFileDao()
                    .save(
                            resultForSaving.getBytes(StandardCharsets.UTF_8),
                            pointRow,
                            pointRow,
                            BlobPrefix.OFFICE365_SITE_PERMISSIONS_GROUPS
                    );
            // The blob is written in a single save, so the same size counts as both total and
            // already processed.
            getSessionFactory().getTotalSize().addAndGet(fileSize);
            getSessionFactory().getProcessedSize().addAndGet(fileSize);
        }
        return null;
    }

}
