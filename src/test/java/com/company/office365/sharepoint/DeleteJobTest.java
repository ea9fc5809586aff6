package com.company.office365.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * The deletion job, from examples/delete.json, on a full point and the incremental point after it.
 */
class DeleteJobTest {

    @TempDir
    Path folder;

    private static long blobFiles(Path repository) throws Exception {
        try (Stream<Path> files = Files.walk(repository.resolve("blobs"))) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    /** What Open and List show of the point: its sites, and the items of the first site and of each of its lists. */
    private static List<JsonNode> browse(Path repository, String point) throws Exception {
        JsonNode open = Jobs.run("open.json", repository, Map.of("POINT_ID", point)).status();
        String site = open.at("/java/office365/sharePointInfo/site/0/id").asText();
        Jobs.Result siteItems = Jobs.run("list.json", repository, Map.of("POINT_ID", point, "SITE_ID", site));
        List<JsonNode> shown = new ArrayList<>(List.of(open, siteItems.status()));
        for (JsonNode child : siteItems.status().at("/java/office365/sharePointInfo").path("list")) {
            // The folder goes in before SITE_ID is replaced.
            Map<String, String> values = new LinkedHashMap<>();
            values.put("\"folder\": \"/SITE_ID\"", "\"folder\": \"/SITE_ID/" + child.get("id").asText() + "\"");
            values.put("POINT_ID", point);
            values.put("SITE_ID", site);
            Jobs.Result items = Jobs.run("list.json", repository, values);
            assertTrue(items.status().at("/java/office365/sharePointInfo").has("listItem"), items.status().toString());
            assertEquals(0, items.exitCode(), items.status().toString());
            shown.add(items.status());
        }
        return shown;
    }

    /** Gives the item 2 of the list Projects of the top-level site the title. */
    private static void editProjectsItem(StandIn standIn, String title) throws Exception {
        String site = "localhost,3f6c1a52-8b1e-4c3e-9a53-1d2b7c9e0a11,a1b2c3d4-1111-4aaa-8bbb-000000000001";
        String projects = Jobs.graph(standIn, "GET", "sites/" + site + "/lists?$filter=displayName%20eq%20'Projects'", null)
                .get("value").get(0).get("id").asText();
        Jobs.graph(standIn, "PATCH", "sites/" + site + "/lists/" + projects + "/items/2/fields", "{\"Title\":\"" + title + "\"}");
    }

    @Test
    void deletingTheFullPointKeepsTheIncrementalWholeAndDeletingTheLastEmptiesTheRepository() throws Exception {
        StandIn standIn = Jobs.startStandIn();
        try {
            Path repository = folder.resolve("repository");
            String full = Jobs.run("backup.json", repository).status().get("pointId").asText();
            editProjectsItem(standIn, "Edited title");
            String incremental = Jobs.run("backup-incremental.json", repository).status().get("pointId").asText();
            List<JsonNode> shown = browse(repository, incremental);
            long blobsBefore = blobFiles(repository);

            Jobs.Result deleteFull = Jobs.run("delete.json", repository, Map.of("POINT_ID", full));
            assertEquals(0, deleteFull.exitCode(), deleteFull.status().toString());
            assertEquals("FULL", Jobs.query(repository, "SELECT \"Type\" FROM \"Points\" WHERE \"PointId\" = '" + incremental + "'"));
            assertEquals("1", Jobs.query(repository, "SELECT COUNT(*) FROM \"Points\""));
            // Everything the incremental point showed is still there, its blobs included.
            assertEquals(shown, browse(repository, incremental));
            // The blobs of the old version of the edited item's list are gone with the full point.
            assertTrue(blobFiles(repository) < blobsBefore);
            try (Stream<Path> files = Files.walk(repository.resolve("blobs"))) {
                // The image of the item of the unchanged list stays with the incremental point.
                assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("img_")));
            }

            Jobs.Result deleteLast = Jobs.run("delete.json", repository, Map.of("POINT_ID", incremental));
            assertEquals(0, deleteLast.exitCode(), deleteLast.status().toString());
            for (String table : List.of("Points", "Objects", "PointAttributes", "SharePointSites", "SharePointLists",
                    "SharePointListItems", "SharePointListItemFields", "Drives", "DriveItems")) {
                assertEquals("0", Jobs.query(repository, "SELECT COUNT(*) FROM \"" + table + "\""), table);
            }
            assertEquals(0, blobFiles(repository));
        } finally {
            standIn.stop();
        }
    }

    @Test
    void deletingAMiddlePointLeavesTheSitePathsOfTheOlderPoint() throws Exception {
        StandIn standIn = Jobs.startStandIn();
        try {
            Path repository = folder.resolve("repository");
            String full = Jobs.run("backup.json", repository).status().get("pointId").asText();
            // Each edit changes the top-level site's size, so each incremental point holds a row of it.
            editProjectsItem(standIn, "Edited title");
            String middle = Jobs.run("backup-incremental.json", repository).status().get("pointId").asText();
            editProjectsItem(standIn, "Edited title again");
            Jobs.run("backup-incremental.json", repository);
            Map<String, String> search = Map.of("POINT_ID", full, "SITE_ID",
                    Jobs.run("open.json", repository, Map.of("POINT_ID", full)).status().at("/java/office365/sharePointInfo/site/0/id").asText());
            JsonNode found = Jobs.run("search.json", repository, search).status().at("/java/office365/sharePointInfo/driveItem");
            assertTrue(found.toString().contains("Alpha Project/Alpha Team"), found.toString());

            Jobs.run("delete.json", repository, Map.of("POINT_ID", middle));
            // The subsite's path in the full point still goes through its parent site.
            assertEquals(found, Jobs.run("search.json", repository, search).status().at("/java/office365/sharePointInfo/driveItem"));
        } finally {
            standIn.stop();
        }
    }
}
