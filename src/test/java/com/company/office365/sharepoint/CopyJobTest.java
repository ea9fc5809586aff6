/*
 * Backs up the StandIn tenant into one repository and copies first the full point and then an
 * incremental one into a second repository with the copy job. It then checks that both
 * repositories hold the same rows and the same blob content. blobs lists a point's blob files, and
 * takenOver tells a blob that is the parent point's own file from one the point wrote itself.
 * assertCopied uses both to compare only the blobs a point holds itself. After the incremental
 * copy, open and list must answer alike in both repositories.
 */
package com.company.office365.sharepoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * The copy job, from examples/copy.json: a full point and then an incremental one copied to a
 * second repository.
 */
class CopyJobTest {

    /**
     * Tables compared by row count across the whole repository, so each check covers every point
     * copied so far.
     */
    private static final List<String> TABLES = List.of("Points", "PointAttributes", "SharePointSites", "SharePointLists",
            "SharePointListColumns", "SharePointListContentTypes", "SharePointListItems", "SharePointListItemFields",
            "SharePointListItemAttachments", "SharePointListItemComments", "SharePointSiteUsers", "SharePointSiteDrives",
            "Drives", "DriveItems");

    /**
     * A fresh folder per test for the source and target repositories.
     */
    @TempDir
    Path folder;

    /** The blob files of the point, by their path below the point's folder. */
    private static List<Path> blobs(Path repository, String point) throws IOException {
        Path pointFolder = repository.resolve("blobs").resolve(point);
        // try-with-resources closes the walk's directory handles, and sorting gives the same order
        // for both repositories.
        try (Stream<Path> files = Files.walk(pointFolder)) {
            return files.filter(Files::isRegularFile).map(pointFolder::relativize).sorted().collect(Collectors.toList());
        }
    }

    /** Whether the point's blob is the parent's file itself, taken over unchanged. */
    private static boolean takenOver(Path repository, String point, String parent, Path blob) throws IOException {
        Path parentFile = repository.resolve("blobs").resolve(parent).resolve(blob);
        // exists is checked first because isSameFile fails on a missing file; the same file means
        // the point reuses the parent's blob rather than holding its own.
        return Files.exists(parentFile) && Files.isSameFile(repository.resolve("blobs").resolve(point).resolve(blob), parentFile);
    }

    private void assertCopied(Path source, Path target, String point, String parent) throws Exception {
        for (String table : TABLES) {
            String count = "SELECT COUNT(*) FROM \"" + table + "\"";
            // The table name is the failure message, so a mismatch names its table.
            assertEquals(Jobs.query(source, count), Jobs.query(target, count), table);
        }
        for (Path blob : blobs(source, point)) {
            // For a full point, with no parent, every blob is compared.
            if (parent == null || !takenOver(source, point, parent, blob)) {
                // A blob the point holds itself is written with the same content.
                assertArrayEquals(Files.readAllBytes(source.resolve("blobs").resolve(point).resolve(blob)),
                        Files.readAllBytes(target.resolve("blobs").resolve(point).resolve(blob)), blob.toString());
            }
        }
    }

    @Test
    void fullThenIncrementalPointAreCopiedWithTheirRowsAndBlobs() throws Exception {
        StandIn standIn = Jobs.startStandIn();
        try {
            Path source = folder.resolve("repository");
            Path target = folder.resolve("copy");
            String full = Jobs.run("backup.json", source).status().get("pointId").asText();
            // The copy job's POINT_ID and its target/example-copy text are replaced, which sends
            // the copy into the second folder.
            Map<String, String> copy = Map.of("POINT_ID", full, "target/example-copy", target.toString());
            Jobs.Result fullCopy = Jobs.run("copy.json", source, copy);
            assertEquals(0, fullCopy.exitCode(), fullCopy.status().toString());
            assertCopied(source, target, full, null);
            // The image file and a list item attachment must both reach the target.
            assertTrue(blobs(target, full).stream().anyMatch(blob -> blob.toString().contains("Photo")), "the image");
            assertTrue(blobs(target, full).stream().anyMatch(blob -> blob.toString().contains("sp_attachment_")), "an attachment");

            String site = "localhost,3f6c1a52-8b1e-4c3e-9a53-1d2b7c9e0a11,a1b2c3d4-1111-4aaa-8bbb-000000000001";
            String drive = Jobs.graph(standIn, "GET", "sites/" + site + "/drive", null).get("id").asText();
            // Uploads a new file so the incremental point has something of its own to write.
            Jobs.graph(standIn, "PUT", "drives/" + drive + "/items/root:/added.txt:/content", "added later");
            String incremental = Jobs.run("backup-incremental.json", source).status().get("pointId").asText();
            Jobs.Result incrementalCopy = Jobs.run("copy.json", source, Map.of("POINT_ID", incremental, "target/example-copy", target.toString()));
            assertEquals(0, incrementalCopy.exitCode(), incrementalCopy.status().toString());
            assertCopied(source, target, incremental, full);
            // The copied incremental point keeps the full point as its parent in the target.
            assertEquals(full, Jobs.query(target, "SELECT \"ParentPointId\" FROM \"Points\" WHERE \"PointId\" = '" + incremental + "'"));
            // Only the blobs of the new file and of what changed are written; the rest are marked unchanged.
            long written = 0;
            for (Path blob : blobs(target, incremental)) {
                // Counts the blobs the copied incremental point wrote itself rather than reusing
                // the full point's file.
                written += takenOver(target, incremental, full, blob) ? 0 : 1;
            }
            // At least one blob was written and at least one was reused: the new file's blob is
            // written and unchanged blobs are not.
            assertTrue(written > 0 && written < blobs(target, incremental).size(), written + " written");

            Jobs.Result open = Jobs.run("open.json", source, Map.of("POINT_ID", incremental));
            // open must answer identically from either repository.
            assertEquals(open.status(), Jobs.run("open.json", target, Map.of("POINT_ID", incremental)).status());
            // JSON pointer to the first site's id in the open answer.
            String siteId = open.status().at("/java/office365/sharePointInfo/site/0/id").asText();
            Map<String, String> list = Map.of("POINT_ID", incremental, "SITE_ID", siteId);
            assertEquals(Jobs.run("list.json", source, list).status(), Jobs.run("list.json", target, list).status());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the StandIn running.
            standIn.stop();
        }
    }
}
