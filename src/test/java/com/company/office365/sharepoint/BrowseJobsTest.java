/*
 * Makes one backup point in @BeforeAll and runs the read jobs on it: open, list, detailed info and
 * search. Every test reads that shared repository. values holds the text replacements each run
 * applies to the example requests; POINT_ID and SITE_ID are found once here, and tests copy the
 * map before adding their own keys. info checks a run's exit code and returns the sharePointInfo
 * answer, and names and idOf pick names and ids out of it by kind.
 */
package com.company.office365.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * The jobs that read a recovery point: open, list, detailed info and search, on a point that the
 * backup example made.
 */
class BrowseJobsTest {

    @TempDir
    static Path folder;

    private static StandIn standIn;
    private static Path repository;
    /**
     * Maps text in a request file to the text that Jobs.run puts in its place.
     */
    private static final Map<String, String> values = new HashMap<>();
    private static JsonNode sites;

    @BeforeAll
    static void backUp() throws Exception {
        standIn = Jobs.startStandIn();
        repository = folder.resolve("repository");
        values.put("POINT_ID", Jobs.run("backup.json", repository).status().get("pointId").asText());
        sites = info(Jobs.run("open.json", repository, values)).get("site");
        // path rather than get, so an open answer without a site gives an empty SITE_ID here
        // instead of throwing.
        values.put("SITE_ID", sites.path(0).path("id").asText());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    private static JsonNode info(Jobs.Result result) {
        assertEquals(0, result.exitCode(), result.status().toString());
        // The answer sits under java, office365, sharePointInfo in the job's status.
        return result.status().get("java").get("office365").get("sharePointInfo");
    }

    private static Jobs.Result list(String folder, int start, int limit) throws Exception {
        // The folder goes in before SITE_ID is replaced.
        Map<String, String> request = new LinkedHashMap<>();
        // Each key is literal text of list.json that gets replaced, so the folder, start and limit
        // come from the arguments instead of the file's own values.
        request.put("\"folder\": \"/SITE_ID\"", "\"folder\": \"" + folder + "\"");
        request.put("\"start\": 0", "\"start\": " + start);
        request.put("\"limit\": 50", "\"limit\": " + limit);
        // values go last; if SITE_ID were replaced first, the folder key above would no longer
        // match the request text.
        request.putAll(values);
        return Jobs.run("list.json", repository, request);
    }

    private static List<String> names(JsonNode info, String kind) {
        List<String> names = new ArrayList<>();
        // An absent kind gives an empty list; the order of the answer is kept for the assertions.
        info.path(kind).forEach(item -> names.add(item.get("name").asText()));
        return names;
    }

    private static String idOf(JsonNode info, String kind, String name) {
        for (JsonNode item : info.path(kind)) {
            if (item.get("name").asText().equals(name)) {
                return item.get("id").asText();
            }
        }
        // Fails the test and shows the whole answer when no item has that name.
        throw new AssertionError(name + " not in " + info);
    }

    @Test
    void openAnswersThePointsTopLevelSite() {
        assertEquals(1, sites.size());
        assertEquals("Alpha Project", sites.get(0).get("name").asText());
    }

    @Test
    void listPagesThroughSitesLibrariesListsItemsAndFolders() throws Exception {
        String site = values.get("SITE_ID");
        Jobs.Result first = list("/" + site, 0, 2);
        JsonNode page = info(first);
        // Sub-sites first, then libraries, then lists; the total counts all of them.
        assertEquals(List.of("Alpha Team"), names(page, "site"));
        assertEquals(List.of("Documents"), names(page, "driveItem"));
        // The total is 4, one subsite, one library and two lists, though the page holds only two
        // of them.
        assertEquals(4, first.status().get("olr").get("total").asInt());
        assertEquals(List.of("Contacts", "Projects"), names(info(list("/" + site, 2, 2)), "list"));

        // Strips a leading site prefix from the library's id if there is one, then puts the site
        // before the id, so the folder is site/library either way.
        String library = site + "/" + idOf(page, "driveItem", "Documents").replace(site + "/", "");
        JsonNode libraryItems = info(list("/" + library, 0, 50));
        assertEquals(List.of("Reports", "Specs", "readme.txt", "Images"), names(libraryItems, "driveItem"));
        String reports = idOf(libraryItems, "driveItem", "Reports");
        assertEquals(List.of("q1-summary.txt", "Archive"), names(info(list("/" + library + "/" + reports, 0, 50)), "driveItem"));

        String projects = idOf(info(list("/" + site, 2, 2)), "list", "Projects");
        // start 1 with limit 1 returns the second of the list's items.
        Jobs.Result items = list("/" + site + "/" + projects, 1, 1);
        assertEquals(List.of("Projects[2]"), names(info(items), "listItem"));
        // The total counts all three items, not just the page.
        assertEquals(3, items.status().get("olr").get("total").asInt());

        // A library id the point lacks ends the job with exit code 1.
        Jobs.Result unknown = list("/" + site + "/SHARE_POINT_DOCUMENT_LIBRARY:absent", 0, 50);
        assertEquals(1, unknown.exitCode());
        assertEquals("Invalid drive id \"absent\"", unknown.status().get("errorMessage").asText());
    }

    @Test
    void detailedInfoGivesTheFieldsOfTheItem() throws Exception {
        String site = values.get("SITE_ID");
        String projects = idOf(info(list("/" + site, 2, 2)), "list", "Projects");
        String item = idOf(info(list("/" + site + "/" + projects, 0, 1)), "listItem", "Projects[1]");
        Map<String, String> request = new HashMap<>(values);
        request.put("LIST_ID", projects);
        request.put("LIST_ITEM_ID", item);
        // detailed-info.json names the item through LIST_ID and LIST_ITEM_ID, which are replaced
        // here alongside POINT_ID and SITE_ID.
        JsonNode listItem = info(Jobs.run("detailed-info.json", repository, request)).get("listItem").get(0);
        Map<String, String> fields = new HashMap<>();
        // path("value").asText gives an empty string for a field without a value instead of
        // failing.
        listItem.get("fields").get("field").forEach(field -> fields.put(field.get("name").asText(), field.path("value").asText()));
        assertEquals("Alpha kickoff", fields.get("Title"));
        assertEquals("12500.5", fields.get("Budget"));
        // Numbers and multi-value fields come back as text, with the values joined by commas.
        assertEquals("Fabrikam Inc,Northwind Traders", fields.get("Partners"));
    }

    @Test
    void searchFindsByNameAcrossTheSitesAndNothingForAnUnknownName() throws Exception {
        // With no summary key, search.json's own search text is used.
        JsonNode found = info(Jobs.run("search.json", repository, values));
        assertEquals(List.of("q1-summary.txt", "2023-summary.txt", "q1-summary.txt", "2023-summary.txt"), names(found, "driveItem"));
        // The third hit lies in the subsite, so its path goes through Alpha Team.
        assertTrue(found.get("driveItem").get(2).get("path").asText().contains("Alpha Team"));

        Map<String, String> kickoff = new HashMap<>(values);
        // Replacing the text summary in the request changes the name that is searched for.
        kickoff.put("summary", "kickoff");
        assertEquals(List.of("Title: Alpha kickoff", "Title: Team kickoff"), names(info(Jobs.run("search.json", repository, kickoff)), "list"));

        Map<String, String> team = new HashMap<>(values);
        team.put("summary", "team");
        assertTrue(names(info(Jobs.run("search.json", repository, team)), "site").contains("Alpha Team"));

        Map<String, String> nothing = new HashMap<>(values);
        nothing.put("summary", "no such name");
        // An unknown name gives an empty answer, with no kinds at all.
        assertEquals(0, info(Jobs.run("search.json", repository, nothing)).size());
    }
}
