/*
 * The backup example is run against the in-process StandIn, the SharePoint list Projects is
 * changed through the StandIn's Graph and REST APIs, and then the recovery example restores the
 * backed-up items, which are compared field by field with their state before the change. Both
 * tests share one StandIn, which is started once for the class and stopped after it, while each
 * test gets its own temporary folder for the repository. The export test needs no backup, because
 * the run fails on its recovery type.
 */
package com.company.office365.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * The restore job from examples/recovery.json and recovery-export.json.
 */
class RecoveryJobTest {

    /**
     * The Graph id of the site alpha (host, site collection id, web id), used in the DELETE of
     * item 1 below.
     */
    private static final String SITE = "localhost,3f6c1a52-8b1e-4c3e-9a53-1d2b7c9e0a11,a1b2c3d4-1111-4aaa-8bbb-000000000001";
    /**
     * This is a host-relative REST path; item() and the comment POST append a filter or
     * "(id)/Comments()" to it.
     */
    private static final String ITEMS = "/sites/alpha/_api/web/lists/GetByTitle('Projects')/items";

    /**
     * Item fields a restore writes anew (ids, dates, authorship, version), "Office", whose JSON comes back in
     * another key order (its parts OfficeCity and OfficeCountryOrRegion are compared), and "Department": the
     * list item restore leaves single-valued managed metadata columns out.
     */
    private static final Set<String> NOT_COMPARED = Set.of("__metadata", "AttachmentFiles", "Id", "ID", "GUID", "Created",
            "Modified", "AuthorId", "AuthorStringId", "EditorId", "EditorStringId", "OData__UIVersionString", "Office", "Department");

    private static StandIn standIn;

    @TempDir
    Path folder;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = Jobs.startStandIn();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** The item of the list Projects with the title: its compared fields, attachments (name and content) and comments. */
    private static Map<String, Object> item(String title) throws Exception {
        // Only spaces in the title are encoded as %20, so a title with quotes or other reserved
        // characters would break the filter; the verbose answer keeps its matches under d.results.
        JsonNode found = Jobs.JSON.readTree(Jobs.sharePoint(standIn, "GET", ITEMS + "?$filter=Title%20eq%20'"
                + title.replace(" ", "%20") + "'&$expand=AttachmentFiles", null)).path("d").path("results");
        if (found.isEmpty()) {
            return null;
        }
        JsonNode item = found.get(0);
        // A TreeMap keeps the keys sorted, so a failing assertEquals prints both maps in the same
        // order and the differences are easy to spot.
        Map<String, Object> result = new TreeMap<>();
        item.fields().forEachRemaining(field -> {
            if (!NOT_COMPARED.contains(field.getKey())) {
                result.put(field.getKey(), field.getValue());
            }
        });
        // The content of each attachment is stored under "attachment " plus its file name, so a
        // renamed, missing or altered attachment makes the maps differ.
        for (JsonNode attachment : item.path("AttachmentFiles").path("results")) {
            result.put("attachment " + attachment.get("FileName").asText(), Jobs.sharePoint(standIn, "GET",
                    "/sites/alpha/_api/web/GetFileByServerRelativeUrl('" + attachment.get("ServerRelativeUrl").asText().replace(" ", "%20")
                    + "')/$value", null));
        }
        List<String> comments = new ArrayList<>();
        Jobs.JSON.readTree(Jobs.sharePoint(standIn, "GET", ITEMS + "(" + item.get("Id") + ")/Comments()", null)).path("d").path("results")
                .forEach(comment -> comments.add(comment.get("text").asText()));
        // Sorting makes the comparison ignore the order in which a restore recreates the comments,
        // while missing or extra comments still count.
        Collections.sort(comments);
        result.put("comments", comments);
        return result;
    }

    /** The path of the point's item of the list Projects with the id, as OPEN and LIST show it. */
    private static String itemPath(Path repository, String id) throws Exception {
        String projects = "SELECT \"ExternalListId\" FROM \"SharePointLists\" WHERE \"Name\" = 'Projects'";
        // The path is built from the ids the backup wrote into the repository's database, so it
        // only works after a backup. The subquery limits the external item id to the list
        // Projects, which matters if another list has an item with the same external id.
        return "/SHARE_POINT_SITE:" + Jobs.query(repository, "SELECT \"SiteId\" FROM \"SharePointSites\" WHERE \"Name\" = 'alpha'")
                + "/SHARE_POINT_LIST:" + Jobs.query(repository, "SELECT \"ListId\" FROM \"SharePointLists\" WHERE \"Name\" = 'Projects'")
                + "/SHARE_POINT_LIST_ITEM:" + Jobs.query(repository, "SELECT \"ListItemId\" FROM \"SharePointListItems\" WHERE"
                + " \"ExternalListItemId\" = '" + id + "' AND \"ExternalListId\" = (" + projects + ")");
    }

    @Test
    void deletedItemComesBackAndChangedItemIsOverwrittenWithFieldsAttachmentsAndComments() throws Exception {
        Path repository = folder.resolve("repository");
        Jobs.Result backup = Jobs.run("backup.json", repository);
        assertEquals(0, backup.exitCode(), backup.status().toString());
        // These snapshots are taken right after the backup, before the list is changed, so they
        // are the state the restore must bring back.
        Map<String, Object> kickoff = item("Alpha kickoff");
        Map<String, Object> backlog = item("Alpha backlog");
        assertEquals(2, kickoff.keySet().stream().filter(key -> key.startsWith("attachment ")).count());
        assertEquals(2, ((List<?>) kickoff.get("comments")).size());

        Jobs.graph(standIn, "DELETE", "sites/" + SITE + "/lists/Projects/items/1", null);
        assertEquals(null, item("Alpha kickoff"));
        // Overwriting item 3 replaces its comments with the backed-up ones.
        Jobs.sharePoint(standIn, "POST", ITEMS + "(3)/Comments()", "{\"text\":\"Added later\"}");

        String deleted = itemPath(repository, "1");
        String changed = itemPath(repository, "3");
        // The point id comes from the backup's final status line. The exports array is replaced by
        // one export that names exactly the two item paths.
        Jobs.Result restore = Jobs.run("recovery.json", repository, request -> {
            request.put("pointId", backup.status().get("pointId").asText());
            request.with("recovery").putArray("exports").addObject().putArray("objects").add(deleted).add(changed);
        });
        assertEquals(0, restore.exitCode(), restore.status().toString());
        assertEquals(kickoff, item("Alpha kickoff"));
        assertEquals(backlog, item("Alpha backlog"));
    }

    @Test
    void exportEndsWithTheUnsupportedRecoveryTypeError() throws Exception {
        // This runs on an empty repository folder; the failure is read from the last status line
        // that Main printed.
        Jobs.Result result = Jobs.run("recovery-export.json", folder.resolve("repository"));
        assertEquals(1, result.exitCode());
        assertEquals("Unsupported recovery type \"EXPORT\"!", result.status().get("errorMessage").asText());
    }
}
