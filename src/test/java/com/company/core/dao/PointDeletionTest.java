package com.company.core.dao;

import com.company.core.BlobCleanup;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.util.RetentionUtil;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.data.BlobPrefix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.dao.TestRepository.item;
import static com.company.core.dao.TestRepository.savePoint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Deleting a full point whose incremental child reads rows and blobs through it.
 */
class PointDeletionTest {

    private static final byte[] FIELDS = "fields".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path folder;

    @Test
    void childKeepsWhatItSawAndDropsWhatNothingNeeds() {
        SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory = TestRepository.open(folder);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_FIELDS.getPrefix() + "content.blob", SharePointListRow.class, 0);
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT.getPrefix() + "content.blob", SharePointListItemAttachmentRow.class, 0);
        SharePointDaoFactory daoFactory = sessionFactory.getDaoFactory();
        SharePointListItemDao itemDao = daoFactory.getSharePointListItemDao();
        PointRow full = savePoint(sessionFactory, null);
        PointRow incremental = savePoint(sessionFactory, full);
        // the list is unchanged in the child, its item 1 changed and its item 2 was deleted
        SharePointListRow list = new SharePointListRow();
        list.generateId(sessionFactory);
        list.setExternalId("L");
        list.setPointId(full.getId());
        list.setStatus(Status.ACTIVE);
        daoFactory.getSharePointListDao().save(list);
        daoFactory.getFileDao().save(FIELDS, full, list, BlobPrefix.OFFICE365_LIST_FIELDS);
        itemDao.save(List.of(item(sessionFactory, full, "L", "1", "first", Status.ACTIVE), item(sessionFactory, full, "L", "2", "deleted", Status.ACTIVE),
                item(sessionFactory, incremental, "L", "1", "changed", Status.MODIFY), item(sessionFactory, incremental, "L", "2", "deleted", Status.DELETE)));
        // a blob whose attachment row was never saved
        SharePointListItemAttachmentRow orphan = new SharePointListItemAttachmentRow();
        orphan.generateId(sessionFactory);
        daoFactory.getFileDao().save(FIELDS, full, orphan, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);

        RetentionUtil.deletePoint(sessionFactory, full, (objectRow, childPointRow) -> {
            RetentionUtil.moveItems(sessionFactory, full, childPointRow, SharePointListRow.class, 0, 13);
            RetentionUtil.cleanupDuplicatedRows(sessionFactory, childPointRow, daoFactory.getSharePointListDao(), SharePointListRow.class, 0, 13, 15);
            RetentionUtil.moveItems(sessionFactory, full, childPointRow, SharePointListItemRow.class, 0, 13);
            RetentionUtil.cleanupDuplicatedRows(sessionFactory, childPointRow, itemDao, SharePointListItemRow.class, 0, 13, 15);
        });

        PointRow child = daoFactory.getPointDao().get(incremental.getId());
        assertNull(daoFactory.getPointDao().get(full.getId()));
        assertNull(child.getParentId());
        assertEquals(BackupType.FULL, child.getType());
        assertEquals(List.of("changed"), itemDao.getListItems(child, "L").stream().map(SharePointListItemRow::getName).collect(Collectors.toList()));
        assertEquals(1, itemDao.getRows().size());
        assertEquals(List.of("L"), daoFactory.getSharePointListDao().getRecursiveFull(child, Dao.EMPTY_CRITERIA).stream().map(SharePointListRow::getExternalId).collect(Collectors.toList()));
        assertArrayEquals(FIELDS, daoFactory.getFileDao().readFull(list, child, BlobPrefix.OFFICE365_LIST_FIELDS));
        assertFalse(daoFactory.getFileDao().getFile(orphan, child, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT).exists());
    }
}
