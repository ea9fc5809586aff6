/*
 * Runs the OneDrive delta backup against a local HttpServer. startGraph serves the delta path from
 * the JSON in items and item paths from contents, counts downloads per id, points
 * office365.graph.url at the server's port and opens a repository. Each test fills items through
 * folder and file, saves a point and calls backup, which runs the drive handler and then the delta
 * handler. The tests change items between points, then check each point's own rows, the rows
 * visible from each point, the download counts and the stored blobs. stopGraph clears the
 * property, stops the server and gives back the earlier Spring context.
 */
package com.company.office365.onedrive;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Two runs of the delta backup of one drive, a full point and an incremental one on it, with files
 * kept, changed, moved, deleted and added in between; and the deletion of the full point.
 */
class DriveItemDeltaBackupHandlerTest {

    /**
     * Set before the repository opens and cleared after each test, so later tests never see this
     * server's port.
     */
    private static final String GRAPH_URL_KEY = "office365.graph.url";

    @TempDir
    Path folder;

    /** The drive's items as the delta lists them, by id: their JSON and, for files, their content. */
    private final Map<String, String> items = new TreeMap<>();
    /**
     * The server's handlers read contents and downloads while the test thread writes them, hence
     * concurrent maps.
     */
    private final Map<String, String> contents = new ConcurrentHashMap<>();
    /**
     * Counts span both backups of a test, so a file downloaded once per point shows 2.
     */
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private HttpServer server;
    private OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> sessionFactory;

    @BeforeEach
    void startGraph() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Built anew on each request, so changes made to items between backups appear in the next
        // delta. The answer holds just one value array.
        server.createContext("/v1.0/drives/D/root/delta", exchange -> answer(exchange,
                "{\"value\":[" + String.join(",", items.values()) + "]}"));
        // Registered as a prefix, so it matches every path under items/.
        server.createContext("/v1.0/drives/D/items/", exchange -> {
            // For a path such as /v1.0/drives/D/items/a/content, the split gives "", v1.0, drives,
            // D, items, a, so index 5 is the item id.
            String id = exchange.getRequestURI().getPath().split("/")[5];
            downloads.computeIfAbsent(id, key -> new AtomicInteger()).incrementAndGet();
            answer(exchange, contents.get(id));
        });
        server.start();
        // Set after start, because the port is known only then, and before open.
        System.setProperty(GRAPH_URL_KEY, "http://localhost:" + server.getAddress().getPort() + "/v1.0");
        sessionFactory = OneDriveTestRepository.open(folder);
    }

    @AfterEach
    void stopGraph() {
        System.clearProperty(GRAPH_URL_KEY);
        server.stop(0);
        OneDriveTestRepository.close();
    }

    /**
     * Between the points file a stayed, b changed, c moved into folder F, d was deleted and e was
     * added.
     */
    @Test
    void unchangedFilesAreKeptChangedMovedAndNewOnesSavedDeletedOnesMarked() throws IOException {
        // First state: root R, folder F under R, files a, c and d under R and file b under F, all
        // at version 1.
        folder("R", null, "root");
        folder("F", "R", "F");
        file("a", "R", "a.txt", "A", "1");
        file("b", "F", "b.txt", "B", "1");
        file("c", "R", "c.txt", "C", "1");
        file("d", "R", "d.txt", "D", "1");
        PointRow full = OneDriveTestRepository.savePoint(sessionFactory, null);
        backup(full);

        // b gets new content and version 2. c keeps its content and version but moves into F. d
        // simply drops out of the delta instead of being listed as deleted. e is new.
        file("b", "F", "b.txt", "B2", "2");
        file("c", "F", "c.txt", "C", "1");
        items.remove("d");
        file("e", "F", "e.txt", "E", "1");
        PointRow incremental = OneDriveTestRepository.savePoint(sessionFactory, full);
        backup(incremental);

        DriveItemDao dao = sessionFactory.getDaoFactory().getDriveItemDao();
        Map<String, Status> ownRows = ownRows(incremental);
        // Only changed items get rows of their own in the incremental point: a, R and F have none,
        // the move of c counts as MODIFY, and d gets a DELETE row.
        assertEquals(Map.of("b", Status.MODIFY, "c", Status.MODIFY, "d", Status.DELETE, "e", Status.ACTIVE), ownRows);
        // From the incremental point, R, F and a are seen through the full point's rows, while d's
        // DELETE row hides it.
        assertEquals(Set.of("R", "F", "a", "b", "c", "e"), dao.getDriveItems(incremental, "D").stream()
                .map(DriveItemRow::getExternalId).collect(Collectors.toSet()));
        // The full point's own view is unchanged by the incremental run.
        assertEquals(Set.of("R", "F", "a", "b", "c", "d"), dao.getDriveItems(full, "D").stream()
                .map(DriveItemRow::getExternalId).collect(Collectors.toSet()));
        // The newest row of c carries its new parent F.
        assertEquals("F", dao.getItem(incremental, "D", "c").getExternalParentId());

        // a is read once, c's content is copied from its earlier row, b's new content is read
        assertEquals(Map.of("a", 1, "b", 2, "c", 1, "d", 1, "e", 1), downloads.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get())));
        assertEquals("A", content(dao.getItem(incremental, "D", "a"), incremental));
        assertEquals("B2", content(dao.getItem(incremental, "D", "b"), incremental));
        // The full point still resolves b to its old content while the incremental resolves it to
        // B2.
        assertEquals("B", content(dao.getItem(full, "D", "b"), full));
        assertEquals("C", content(dao.getItem(incremental, "D", "c"), incremental));
        // the point holds a's content as its own, so it stays when the parent's blobs go
        assertEquals("A", content(dao.getItem(incremental, "D", "a"), incremental, incremental));
    }

    @Test
    void deletingTheFullPointLeavesItsChildEverythingItHolds() throws IOException {
        folder("R", null, "root");
        folder("F", "R", "F");
        file("a", "R", "a.txt", "A", "1");
        file("b", "R", "b.txt", "B", "1");
        file("c", "R", "c.txt", "C", "1");
        PointRow full = OneDriveTestRepository.savePoint(sessionFactory, null);
        backup(full);
        // Between the points, b changes and c drops out of the delta.
        file("b", "R", "b.txt", "B2", "2");
        items.remove("c");
        PointRow incremental = OneDriveTestRepository.savePoint(sessionFactory, full);
        backup(incremental);

        // DeleteBackupHandler is given no point of its own; the test names full as the source
        // savepoint before init.
        RepositoryUtil.setSourceSavepoint(sessionFactory, full);
        DeleteBackupHandler<OneDriveSessionFactory<?, ?>> deleteBackupHandler = new DeleteBackupHandler<>();
        deleteBackupHandler.init(sessionFactory);
        deleteBackupHandler.handle();

        DriveItemDao dao = sessionFactory.getDaoFactory().getDriveItemDao();
        PointRow child = sessionFactory.getDaoFactory().getPointDao().get(incremental.getId());
        // The surviving child is expected to become FULL once its parent is gone.
        assertEquals(BackupType.FULL, child.getType());
        assertNull(sessionFactory.getDaoFactory().getPointDao().get(full.getId()));
        // one row of each item is left, c's deleted one gone with nothing older to hide
        assertEquals(Map.of("R", Status.ACTIVE, "F", Status.ACTIVE, "a", Status.ACTIVE, "b", Status.MODIFY), ownRows(child));
        // Both backups ran DriveBackupHandler, yet only one drive row may remain under the child.
        assertEquals(1, sessionFactory.getDaoFactory().getDriveDao().getDrives(child).size());
        // The contents must still be readable after the full point's blobs are deleted.
        assertEquals("A", content(dao.getItem(child, "D", "a"), child));
        assertEquals("B2", content(dao.getItem(child, "D", "b"), child));
    }

    /**
     * The drive's external id D matches the paths the server answers on. The drive handler runs
     * before the delta handler for the same point.
     */
    private void backup(PointRow pointRow) {
        DriveRow driveRow = new DriveRow();
        driveRow.setExternalId("D");
        driveRow.setName("Documents");
        driveRow.setRelationship(DriveRelationship.SITE);
        DriveBackupHandler driveBackupHandler = new DriveBackupHandler(pointRow, driveRow);
        driveBackupHandler.init(sessionFactory);
        driveBackupHandler.handle();
        DriveItemDeltaBackupHandler handler = new DriveItemDeltaBackupHandler(pointRow, "site");
        handler.init(sessionFactory);
        handler.handle();
    }

    /**
     * Filters on point id alone, so only rows stored under that point count, not rows inherited
     * from parents. Collectors.toMap throws on a duplicate key, so a point holding two rows for
     * one item fails the test.
     */
    private Map<String, Status> ownRows(PointRow pointRow) {
        DriveItemRow filter = new DriveItemRow();
        filter.setPointId(pointRow.getId());
        List<DriveItemRow> rows = sessionFactory.getDaoFactory().getDriveItemDao().getRows(filter);
        return rows.stream().collect(Collectors.toMap(DriveItemRow::getExternalId, DriveItemRow::getStatus));
    }

    /**
     * Finds the blob through the file DAO for this row as seen from pointRow, then reads it as
     * text.
     */
    private String content(DriveItemRow row, PointRow pointRow) throws IOException {
        return Files.readString(sessionFactory.getDaoFactory().getFileDao()
                .getFile(row, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX).toPath());
    }

    // The blob filed under the point itself, not found through its parents.
    private String content(DriveItemRow row, PointRow pointRow, PointRow ownerPointRow) throws IOException {
        // For a blob stored at blobs/<id>/..., relativize leaves <id>/..., so getName(0) is the id
        // of the point whose folder holds it.
        Path blobs = sessionFactory.getDaoFactory().getFileDao().getBlobFolder().toPath();
        Path own = sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX).toPath();
        assertEquals(ownerPointRow.getId(), blobs.relativize(own).getName(0).toString());
        return Files.readString(own);
    }

    /**
     * A root folder gets an empty root object and no parent reference; every other folder points
     * at its parent in drive D. childCount is always 0.
     */
    private void folder(String id, String parentId, String name) {
        items.put(id, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"folder\":{\"childCount\":0}"
                + (parentId == null ? ",\"root\":{}" : ",\"parentReference\":{\"driveId\":\"D\",\"id\":\"" + parentId + "\"}") + "}");
    }

    /**
     * size is the content length, so "B2" gives 2. The eTag is built from the id alone and stays
     * the same across versions, while cTag and lastModifiedDateTime change with the version.
     * contents is updated as well, so a later download returns the new content.
     */
    private void file(String id, String parentId, String name, String content, String version) {
        items.put(id, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"size\":" + content.length()
                + ",\"eTag\":\"\\\"{" + id + "},1\\\"\",\"cTag\":\"c" + id + version + "\""
                + ",\"lastModifiedDateTime\":\"2024-01-0" + version + "T10:00:00Z\",\"file\":{\"mimeType\":\"text/plain\"}"
                + ",\"parentReference\":{\"driveId\":\"D\",\"id\":\"" + parentId + "\"}}");
        contents.put(id, content);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, and closing the body stream
        // ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
