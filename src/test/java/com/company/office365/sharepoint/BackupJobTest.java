/*
 * Runs the backup job end to end against the StandIn tenant and checks the repository it writes
 * against counts taken from stubs/tenant.json. tenantCounts walks that file and tallies what the
 * job should find, while attribute and rows read single values back from the repository through
 * Jobs.query. The main test runs a full backup, changes the tenant through the StandIn's Graph
 * endpoints, and then runs an incremental backup into the same repository to check the changes and
 * the running totals. The other tests edit the request to switch the job to another site or to one
 * the tenant lacks.
 */
package com.company.office365.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * The backup job, full and then incremental, from examples/backup.json and backup-incremental.json.
 */
class BackupJobTest {

    /**
     * Composite site id used in requests and Graph paths; tenantCounts takes each tenant site
     * whose id occurs inside it.
     */
    private static final String SITE = "localhost,3f6c1a52-8b1e-4c3e-9a53-1d2b7c9e0a11,a1b2c3d4-1111-4aaa-8bbb-000000000001";

    /**
     * One StandIn serves every test of the class; it is started once before them and stopped after
     * all of them.
     */
    private static StandIn standIn;

    /**
     * A fresh folder per test, so each test's repository starts empty.
     */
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

    /** What the tenant file holds for the backed-up site and its sub-sites. */
    private static Map<String, Integer> tenantCounts() throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (JsonNode site : Jobs.JSON.readTree(Path.of("stubs/tenant.json").toFile()).get("sites")) {
            // contains matches a substring, so a tenant site's id only has to be part of the
            // composite id.
            if (SITE.contains(site.get("id").asText())) {
                count(site, counts);
            }
        }
        return counts;
    }

    /**
     * Recurses through subsites, adding into counts. Example: a site with one library of three
     * files, one of them a folder, and one list of two items with one attachment between them
     * gives SITE_COUNT 1, DRIVE_COUNT 1, LIST_COUNT 1, LIST_ITEM_COUNT 5, FOLDER_COUNT 1,
     * FILE_COUNT 2 and attachments 1.
     */
    private static void count(JsonNode web, Map<String, Integer> counts) {
        counts.merge("SITE_COUNT", 1, Integer::sum);
        // path yields an empty node for an absent field, so a web or item with no lists, files,
        // attachments or comments adds nothing instead of failing.
        for (JsonNode list : web.path("lists")) {
            boolean library = list.get("template").asText().equals("documentLibrary");
            counts.merge(library ? "DRIVE_COUNT" : "LIST_COUNT", 1, Integer::sum);
            // Files and folders of a library count as list items too, next to the items of
            // ordinary lists.
            counts.merge("LIST_ITEM_COUNT", list.path("items").size() + list.path("files").size(), Integer::sum);
            for (JsonNode file : list.path("files")) {
                counts.merge(file.path("folder").asBoolean() ? "FOLDER_COUNT" : "FILE_COUNT", 1, Integer::sum);
            }
            for (JsonNode item : list.path("items")) {
                // Merging 0 still creates the key, so attachments and comments exist once any item
                // has been seen.
                counts.merge("attachments", item.path("attachments").size(), Integer::sum);
                counts.merge("comments", item.path("comments").size(), Integer::sum);
            }
        }
        web.path("subsites").forEach(subsite -> count(subsite, counts));
    }

    private static long attribute(Path repository, String pointId, String code) throws Exception {
        // The id and code are pasted into the SQL text, and Jobs.query answers with text that is
        // parsed as a long, so the query must yield exactly one number.
        return Long.parseLong(Jobs.query(repository,
                "SELECT \"LongValue\" FROM \"PointAttributes\" WHERE \"PointId\" = '" + pointId + "' AND \"Code\" = '" + code + "'"));
    }

    private static long rows(Path repository, String table, String condition) throws Exception {
        // A condition of TRUE counts every row of the table.
        return Long.parseLong(Jobs.query(repository, "SELECT COUNT(*) FROM \"" + table + "\" WHERE " + condition));
    }

    @Test
    void fullThenIncrementalBackupHoldWhatTheTenantHolds() throws Exception {
        Map<String, Integer> tenant = tenantCounts();
        Path repository = folder.resolve("repository");

        Jobs.Result full = Jobs.run("backup.json", repository);
        assertEquals(0, full.exitCode(), full.status().toString());
        assertEquals("SUCCEEDED", full.status().get("state").asText());
        // The size handler ran first and sized each site it backs up.
        assertEquals(tenant.get("SITE_COUNT"), full.status().get("steps").get(0).get("discovered").asInt());
        String fullPoint = full.status().get("pointId").asText();
        for (String code : new String[]{"SITE_COUNT", "DRIVE_COUNT", "LIST_COUNT", "LIST_ITEM_COUNT", "FOLDER_COUNT", "FILE_COUNT"}) {
            // The point's own attribute equals the tenant's count for each code.
            assertEquals((long) tenant.get(code), attribute(repository, fullPoint, code), code);
            // A list is a list that is not a document library; the full count of lists takes the
            // libraries in as well.
            long fullCount = code.equals("LIST_COUNT") ? tenant.get(code) + tenant.get("DRIVE_COUNT") : tenant.get(code);
            assertEquals(fullCount, attribute(repository, fullPoint, code + "_FULL"), code + "_FULL");
        }
        // Only one point exists so far, so counting the whole table counts this point.
        assertEquals((long) tenant.get("attachments"), rows(repository, "SharePointListItemAttachments", "TRUE"));
        assertEquals((long) tenant.get("comments"), rows(repository, "SharePointListItemComments", "TRUE"));
        // Integer division: with 7 items, at least 3 Title rows are required.
        assertTrue(rows(repository, "SharePointListItemFields", "\"Name\" = 'Title'") >= tenant.get("LIST_ITEM_COUNT") / 2);
        assertTrue(rows(repository, "SharePointSiteUsers", "TRUE") > 0);
        // The point's blob folder must hold more entries than the tenant has files.
        assertTrue(repository.resolve("blobs").resolve(fullPoint).toFile().list().length > tenant.get("FILE_COUNT"));

        String lists = "sites/" + SITE + "/lists/";
        // Finds the Projects list's id by display name; %20 is the encoded space in the filter.
        String projects = Jobs.graph(standIn, "GET", lists + "?$filter=displayName%20eq%20'Projects'", null).get("value").get(0).get("id").asText();
        // Three changes to Projects: one item added, item 2 edited and item 3 deleted.
        Jobs.graph(standIn, "POST", lists + projects + "/items", "{\"fields\":{\"Title\":\"Added later\"}}");
        Jobs.graph(standIn, "PATCH", lists + projects + "/items/2/fields", "{\"Title\":\"Edited title\"}");
        Jobs.graph(standIn, "DELETE", lists + projects + "/items/3", null);
        String drive = Jobs.graph(standIn, "GET", "sites/" + SITE + "/drive", null).get("id").asText();
        // Uploads a new file to the site's default library.
        Jobs.graph(standIn, "PUT", "drives/" + drive + "/items/root:/added.txt:/content", "added later");

        Jobs.Result incremental = Jobs.run("backup-incremental.json", repository);
        assertEquals(0, incremental.exitCode(), incremental.status().toString());
        String point = incremental.status().get("pointId").asText();
        // The incremental point records the full point as its parent.
        assertEquals(fullPoint, Jobs.query(repository, "SELECT \"ParentPointId\" FROM \"Points\" WHERE \"PointId\" = '" + point + "'"));
        String inPoint = "\"PointId\" = '" + point + "' AND ";
        // Only the edited item 2 is marked as modified.
        assertEquals(1, rows(repository, "SharePointListItems", inPoint + "\"Status\" = 'MODIFY'"));
        assertEquals(1, rows(repository, "SharePointListItems", inPoint + "\"Status\" = 'DELETE' AND \"ExternalListItemId\" = '3'"));
        // The added item and the added file's item of the library.
        assertEquals(2, rows(repository, "SharePointListItems", inPoint + "\"Status\" = 'ACTIVE'"));
        // Only the uploaded file gets a drive item row in the new point.
        assertEquals(1, rows(repository, "DriveItems", "\"PointId\" = '" + point + "'"));
        // One added item plus the added file's library item, minus the deleted item, gives the
        // tenant count + 1.
        assertEquals(tenant.get("LIST_ITEM_COUNT") + 1, attribute(repository, point, "LIST_ITEM_COUNT_FULL"));
        assertEquals(tenant.get("FILE_COUNT") + 1, attribute(repository, point, "FILE_COUNT_FULL"));
        // No site was added or removed, so the site total is unchanged.
        assertEquals((long) tenant.get("SITE_COUNT"), attribute(repository, point, "SITE_COUNT_FULL"));
    }

    @Test
    void commentAddedToAnItemWithoutAttachmentsIsInTheIncrementalPoint() throws Exception {
        // The site Beta Marketing, which the other backups here leave out, with the list Vendors.
        String beta = "localhost,7d9e2b64-5c3f-4e1a-b8d2-2e3f4a5b6c22,a1b2c3d4-2222-4aaa-8bbb-000000000003";
        // with gets or creates the office365 object, and putArray replaces siteIds with an array
        // that holds only beta, so the job backs up that site alone.
        Consumer<ObjectNode> onBeta = request -> {
            request.with("office365").put("topLevelSiteId", beta);
            request.with("office365").putArray("siteIds").add(beta);
        };
        Path repository = folder.resolve("repository");
        Jobs.Result full = Jobs.run("backup.json", repository, onBeta);
        assertEquals(0, full.exitCode(), full.status().toString());
        // The comment goes through the StandIn's SharePoint REST path, not through Graph.
        Jobs.sharePoint(standIn, "POST", "/sites/beta/_api/web/lists/GetByTitle('Vendors')/items(1)/Comments()", "{\"text\":\"Added later\"}");

        Jobs.Result incremental = Jobs.run("backup-incremental.json", repository, onBeta);
        assertEquals(0, incremental.exitCode(), incremental.status().toString());
        String inPoint = "\"PointId\" = '" + incremental.status().get("pointId").asText() + "'";
        // The commented item shows as modified, and the point holds just the one new comment row.
        assertEquals(1, rows(repository, "SharePointListItems", inPoint + " AND \"Status\" = 'MODIFY'"));
        assertEquals(1, rows(repository, "SharePointListItemComments", inPoint));
    }

    @Test
    void siteThatTheTenantLacksEndsWithTheSiteNotFoundError() throws Exception {
        String missing = "localhost,00000000-0000-0000-0000-000000000000,00000000-0000-0000-0000-000000000000";
        // The request names a site id that the tenant lacks, both as the top-level site and as the
        // only site.
        Jobs.Result result = Jobs.run("backup.json", folder.resolve("repository"), request -> {
            request.with("office365").put("topLevelSiteId", missing);
            request.with("office365").putArray("siteIds").add(missing);
        });
        // The job fails with exit code 1 and puts the error message in its status.
        assertEquals(1, result.exitCode());
        assertEquals("Site by ID \"" + missing + "\" not found.", result.status().get("errorMessage").asText());
    }
}
