/*
 * Saves a small JSON blob under a list row in the full point and reads it back through the file
 * DAO. The read works both through that point and through the incremental point whose parent is
 * the full one. A file under another prefix for the same list and point does not exist. Before
 * each test a fresh repository, the two points and a list row with only a generated id are set up.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.data.BlobPrefix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.dao.TestRepository.savePoint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FileDaoTest {

    private static final byte[] FIELDS = "{\"d\":{\"results\":[]}}".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path folder;

    private SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory;
    private FileDao fileDao;
    private PointRow full;
    private PointRow incremental;
    private SharePointListRow list;

    @BeforeEach
    void savePoints() {
        sessionFactory = TestRepository.open(folder);
        fileDao = sessionFactory.getDaoFactory().getFileDao();
        full = savePoint(sessionFactory, null);
        incremental = savePoint(sessionFactory, full);
        list = new SharePointListRow();
        list.generateId(sessionFactory);
    }

    @Test
    void blobIsReadBackThroughItsPointAndTheChildPoints() {
        // The value save returns equals the blob's length in bytes.
        assertEquals(FIELDS.length, fileDao.save(FIELDS, full, list, BlobPrefix.OFFICE365_LIST_FIELDS));

        assertArrayEquals(FIELDS, fileDao.readFull(list, full, BlobPrefix.OFFICE365_LIST_FIELDS));
        // The incremental point has no blob of its own, so getting the same bytes here shows that
        // the read falls back to the parent point.
        assertArrayEquals(FIELDS, fileDao.readFull(list, incremental, BlobPrefix.OFFICE365_LIST_FIELDS));
        // Another prefix under the same list and point gives a file object that does not exist
        // rather than an exception.
        assertFalse(fileDao.getFile(list, incremental, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT).exists());
    }
}
