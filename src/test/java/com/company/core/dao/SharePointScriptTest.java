/*
 * Each test saves rows in the full point, and for some objects a newer row in the incremental
 * point, then calls DAO queries through one or both points. The checks show that a query takes the
 * newest row of an object along the chain and skips objects whose newest row is a deletion. Sizes
 * and counts are checked the same way. Fresh points are made before each test, and the private
 * helpers build rows for each table.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.SharePointListItemDao;
import com.company.office365.sharepoint.dao.SharePointSiteDao;
import com.company.office365.sharepoint.dao.SharePointSiteDriveDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.dao.TestRepository.item;
import static com.company.core.dao.TestRepository.savePoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Runs each SQL script of the SharePoint DAOs on a full point and an incremental one on it.
 */
class SharePointScriptTest {

    @TempDir
    Path folder;

    private SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory;
    private PointRow full;
    private PointRow incremental;

    @BeforeEach
    void savePoints() {
        sessionFactory = TestRepository.open(folder);
        full = savePoint(sessionFactory, null);
        incremental = savePoint(sessionFactory, full);
    }

    @Test
    void siteScripts() {
        SharePointSiteDao dao = sessionFactory.getDaoFactory().getSharePointSiteDao();
        // T has no parent; S1 and S2 have T as parent, and S2 is then deleted in the incremental
        // point.
        dao.save(List.of(site(full, "T", null, Status.ACTIVE), site(full, "S1", "T", Status.ACTIVE), site(full, "S2", "T", Status.ACTIVE)));
        dao.save(site(incremental, "S2", "T", Status.DELETE));

        // T has no incremental row, so the lookup finds its full-point row; S2 gives null because
        // its newest row is a deletion.
        assertEquals("T", dao.getSharePointSiteRow(incremental, "T").getExternalId());
        assertNull(dao.getSharePointSiteRow(incremental, "S2"));
        assertEquals(List.of("T"), externalIds(dao.getTopLevelSites(incremental, Dao.EMPTY_CRITERIA)));
        // The count under T covers its subsites: S1 only through the incremental point, S1 and S2
        // through the full point.
        assertEquals(1, dao.getRecursiveCount(incremental, "T"));
        assertEquals(2, dao.getRecursiveCount(full, "T"));
    }

    @Test
    void siteDriveScripts() {
        SharePointSiteDriveDao dao = sessionFactory.getDaoFactory().getSharePointSiteDriveDao();
        // Drive d1 has rows in both points, with drive ids "old" and "new"; d2 is saved in the
        // full point only.
        dao.save(List.of(siteDrive(full, "T", "d1", "old"), siteDrive(full, "T", "d2", "gone"), siteDrive(incremental, "T", "d1", "new")));

        assertEquals(1, dao.getRecursiveCount(incremental, "T"));
        // The full point's drive id "old" still resolves to site T through the incremental point,
        // although the newer d1 row carries "new".
        assertEquals("T", dao.getExternalSiteIdByDriveId(incremental, "old"));
        // An unknown drive id gives null rather than an exception.
        assertNull(dao.getExternalSiteIdByDriveId(incremental, "unknown"));
    }

    @Test
    void listScripts() {
        SharePointListDao dao = sessionFactory.getDaoFactory().getSharePointListDao();
        // L2 is the only list with an external drive id, and L4 lies in site U rather than T.
        dao.save(List.of(list(full, "T", "L1", null, Status.ACTIVE), list(full, "T", "L2", "drive", Status.ACTIVE),
                list(full, "T", "L3", null, Status.ACTIVE), list(full, "U", "L4", null, Status.ACTIVE)));
        dao.save(list(incremental, "T", "L3", null, Status.DELETE));
        SharePointListItemRow item = item(sessionFactory, full, "L1", "1", "item", Status.ACTIVE);
        item.setSize(10L);
        SharePointListItemRow deletedItem = item(sessionFactory, full, "L1", "2", "deleted item", Status.ACTIVE);
        deletedItem.setSize(5L);
        // Item 1 of L1 (size 10) stays, while item 2 (size 5) is deleted in the incremental point.
        sessionFactory.getDaoFactory().getSharePointListItemDao().save(List.of(item, deletedItem,
                item(sessionFactory, incremental, "L1", "2", "deleted item", Status.DELETE)));
        // Item 1 has an attachment of size 3 and item 2 one of size 4.
        sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().save(List.of(attachment(full, item, 3L),
                attachment(full, deletedItem, 4L)));

        // Only L1 remains: L2 has a drive id, the newest row of L3 is a deletion, and L4 is in
        // another site.
        assertEquals(Set.of("L1"), dao.getNonDocumentLibraryLists(incremental, "T", Dao.EMPTY_CRITERIA).stream()
                .map(SharePointListRow::getExternalId).collect(Collectors.toSet()));
        assertEquals(1, dao.getRecursiveCountNonDocumentLibraryLists(incremental, "T"));
        assertEquals("L2", dao.getByExternalDriveId(incremental, "T", "drive").getExternalId());
        // 10 is the size of item 1 alone, because item 2 is deleted as seen through the
        // incremental point.
        assertEquals(10, dao.getListSize(incremental, "L1"));
        // 3 through the incremental point; through the full point item 2 and its attachment still
        // count, so 3 + 4 = 7.
        assertEquals(3, dao.getListAttachmentSize(incremental, "L1"));
        assertEquals(7, dao.getListAttachmentSize(full, "L1"));
    }

    @Test
    void listItemScripts() {
        SharePointListItemDao dao = sessionFactory.getDaoFactory().getSharePointListItemDao();
        SharePointListItemRow item = item(sessionFactory, full, "L", "1", "item", Status.ACTIVE);
        SharePointListItemRow other = item(sessionFactory, full, "L", "2", "other", Status.ACTIVE);
        dao.save(List.of(item, other));
        // Item gets attachments of 3 and 4, and other gets one of 100 that must stay out of item's
        // total.
        sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().save(List.of(attachment(full, item, 3L),
                attachment(full, item, 4L), attachment(full, other, 100L)));
        SharePointListItemFieldRow field = new SharePointListItemFieldRow();
        field.generateId(sessionFactory);
        field.setListItemId(item.getId());
        field.setName("Title");
        field.setPointId(full.getId());
        sessionFactory.getDaoFactory().getSharePointListItemFieldDao().save(field);
        SharePointListItemCommentRow comment = new SharePointListItemCommentRow();
        comment.generateId(sessionFactory);
        comment.setListItemId(item.getId());
        comment.setText("a comment");
        comment.setPointId(full.getId());
        sessionFactory.getDaoFactory().getSharePointListItemCommentDao().save(comment);

        // 3 + 4 = 7, with the 100 of the other item left out.
        assertEquals(7, dao.getListItemAttachmentSize(item.getId()));
        // No size is set on the item here; adding 7 and then 1 gives 8, so each call adds to the
        // stored size rather than replacing it.
        dao.addToListItemSize(item.getId(), 7);
        dao.addToListItemSize(item.getId(), 1);
        assertEquals(8L, dao.get(item.getId()).getSize());
        // Attachments, fields and comments saved in the full point are all read through the
        // incremental point.
        assertEquals(2, sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().getListItemAttachmentRows(incremental, item.getId()).size());
        assertEquals("Title", sessionFactory.getDaoFactory().getSharePointListItemFieldDao().getListItemFields(incremental, item.getId()).get(0).getName());
        assertEquals("a comment", sessionFactory.getDaoFactory().getSharePointListItemCommentDao().getListItemCommentRows(incremental, item.getId()).get(0).getText());
    }

    @Test
    void driveItemChildrenFollowMovesAndDeletions() {
        // c1, c2 and c3 sit under parent F in the full point; in the incremental point c2 is
        // deleted and c3 moves to parent G.
        sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao().save(List.of(driveItem(full, "c1", "F", Status.ACTIVE),
                driveItem(full, "c2", "F", Status.ACTIVE), driveItem(full, "c3", "F", Status.ACTIVE),
                driveItem(incremental, "c2", "F", Status.DELETE), driveItem(incremental, "c3", "G", Status.MODIFY)));

        // F has only c1 through the incremental point: c2's newest row is a deletion and c3's
        // newest row names G.
        assertEquals(List.of("c1"), externalIds(sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao()
                .getChildren(incremental, "F", Dao.EMPTY_CRITERIA)));
        // c3 is listed under G through its newer row, not under its old parent.
        assertEquals(List.of("c3"), externalIds(sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao()
                .getChildren(incremental, "G", Dao.EMPTY_CRITERIA)));
    }

    private SharePointSiteRow site(PointRow pointRow, String externalId, String externalParentId, Status status) {
        SharePointSiteRow row = new SharePointSiteRow();
        row.generateId(sessionFactory);
        row.setExternalId(externalId);
        row.setExternalParentId(externalParentId);
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        return row;
    }

    /**
     * Unlike the other row helpers, this one sets neither a generated id nor a status.
     */
    private SharePointSiteDriveRow siteDrive(PointRow pointRow, String externalSiteId, String externalDriveId, String driveId) {
        SharePointSiteDriveRow row = new SharePointSiteDriveRow();
        row.setExternalSiteId(externalSiteId);
        row.setExternalDriveId(externalDriveId);
        row.setDriveId(driveId);
        row.setPointId(pointRow.getId());
        return row;
    }

    private SharePointListRow list(PointRow pointRow, String externalSiteId, String externalId, String externalDriveId, Status status) {
        SharePointListRow row = new SharePointListRow();
        row.generateId(sessionFactory);
        row.setExternalSiteId(externalSiteId);
        row.setExternalId(externalId);
        row.setExternalDriveId(externalDriveId);
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        return row;
    }

    private SharePointListItemAttachmentRow attachment(PointRow pointRow, SharePointListItemRow item, long size) {
        SharePointListItemAttachmentRow row = new SharePointListItemAttachmentRow();
        row.generateId(sessionFactory);
        row.setListItemId(item.getId());
        row.setSize(size);
        row.setPointId(pointRow.getId());
        return row;
    }

    private SharePointListItemDriveItemRow driveItem(PointRow pointRow, String externalId, String externalParentId, Status status) {
        SharePointListItemDriveItemRow row = new SharePointListItemDriveItemRow();
        row.generateId(sessionFactory);
        row.setExternalId(externalId);
        row.setExternalParentId(externalParentId);
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        return row;
    }

    /**
     * The column is read by IndexDefinition.EXTERNAL_ID, so one helper serves every row type, and
     * the list keeps the order the DAO returned.
     */
    private static List<String> externalIds(List<? extends Row> rows) {
        return rows.stream().map(row -> row.getStringColumnValue(IndexDefinition.EXTERNAL_ID)).collect(Collectors.toList());
    }
}
