/*
 * Checks OneDriveUtil's path builders on rows saved straight through the DAO, without running a
 * backup. The full point holds root R, folder F, folder G under F and file X named x.txt under G.
 * The incremental point holds a MODIFY row for G that renames it G2. The source savepoint chooses
 * which point's view the builders use: from incremental the path passes G2, from full it passes G.
 */
package com.company.office365.onedrive;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.util.OneDriveUtil;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * File x in folder G in folder F at the top of a drive; the incremental point renames G to G2.
 */
class FullDriveItemPathTest {

    @TempDir
    Path folder;

    /**
     * Gives back the earlier Spring context after each test, since the test opens its own
     * repository.
     */
    @AfterEach
    void close() {
        OneDriveTestRepository.close();
    }

    @Test
    void thePathGoesThroughTheNewestParentsTheRootLeftOut() {
        OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> sessionFactory = OneDriveTestRepository.open(folder);
        PointRow full = OneDriveTestRepository.savePoint(sessionFactory, null);
        PointRow incremental = OneDriveTestRepository.savePoint(sessionFactory, full);
        DriveItemRow root = item(sessionFactory, full, "R", null, "root", Status.ACTIVE);
        // Set after item, which marks every row as not the root.
        root.setRoot(true);
        DriveItemRow f = item(sessionFactory, full, "F", "R", "F", Status.ACTIVE);
        DriveItemRow g = item(sessionFactory, full, "G", "F", "G", Status.ACTIVE);
        DriveItemRow x = item(sessionFactory, full, "X", "G", "x.txt", Status.ACTIVE);
        // X is the only row that isn't a container.
        x.setContainer(false);
        // Same external id G as the full point's row, so from incremental this row is the newer
        // version of G.
        DriveItemRow g2 = item(sessionFactory, incremental, "G", "F", "G2", Status.MODIFY);
        sessionFactory.getDaoFactory().getDriveItemDao().save(List.of(root, f, g, x, g2));
        // The drive row is never saved; only its id is used in the vid path.
        DriveRow driveRow = new DriveRow();
        driveRow.setId("drive");

        RepositoryUtil.setSourceSavepoint(sessionFactory, incremental);
        // Names of X's ancestors below the root, taken from their newest rows: R is left out, and
        // so is X's own name.
        assertEquals("F/G2", OneDriveUtil.getFullDriveItemPath(sessionFactory, x));
        // Unlike the name path, the vid uses row ids, starts at the drive and ends with X itself.
        // G's entry is g2's id, not g's.
        assertEquals("DRIVE:drive/DRIVE_ITEM:" + f.getId() + "/DRIVE_ITEM:" + g2.getId() + "/DRIVE_ITEM:" + x.getId(),
                OneDriveUtil.getFullDriveItemPathVid(sessionFactory, x, driveRow));
        // F sits directly under the root, so it has no ancestors to name and the path is empty.
        assertEquals("", OneDriveUtil.getFullDriveItemPath(sessionFactory, f));

        RepositoryUtil.setSourceSavepoint(sessionFactory, full);
        // From the full point, G's only row is the full one, so the old name comes back.
        assertEquals("F/G", OneDriveUtil.getFullDriveItemPath(sessionFactory, x));
    }

    /**
     * Defaults to a container that isn't the root, in drive D, with the name doubling as its
     * checksum.
     */
    private static DriveItemRow item(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow, String externalId,
                                     String externalParentId, String name, Status status) {
        DriveItemRow row = new DriveItemRow();
        row.generateId(sessionFactory);
        row.setExternalId(externalId);
        row.setExternalDriveId("D");
        row.setExternalParentId(externalParentId);
        row.setName(name);
        row.setContainer(true);
        row.setRoot(false);
        row.setPointId(pointRow.getId());
        row.setChecksum(name);
        row.setStatus(status);
        return row;
    }
}
