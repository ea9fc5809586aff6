/*
 * Checks how the list item DAO resolves a chain of two points. Reads through the incremental point
 * take, for each item of a list, the newest row of the chain and drop items whose newest row is a
 * deletion. Reads through the full point see only the full point's rows. Recursive counts and
 * paged reads follow the same rule, and so does a filter row that holds a DELETE status condition
 * and the point ids of the chain in place of a list id.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.dao.TestRepository.item;
import static com.company.core.dao.TestRepository.savePoint;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A full point and an incremental one on it: item 1 of list L changes in the child, item 2 is
 * deleted there, item 3 exists in the parent only; list M has an item 1 too.
 */
class AbstractDaoRecursiveTest {

    @TempDir
    Path folder;

    private SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory;
    private SharePointListItemDao dao;
    private PointRow full;
    private PointRow incremental;

    /**
     * The full point is saved with no parent and the incremental point with the full one as
     * parent, so the incremental rows that reuse the list and item keys of full rows stand as
     * newer versions of those objects.
     */
    private void saveChain() {
        sessionFactory = TestRepository.open(folder);
        dao = sessionFactory.getDaoFactory().getSharePointListItemDao();
        full = savePoint(sessionFactory, null);
        incremental = savePoint(sessionFactory, full);
        dao.save(List.of(item(sessionFactory, full, "L", "1", "first", Status.ACTIVE),
                item(sessionFactory, full, "L", "2", "deleted", Status.ACTIVE),
                item(sessionFactory, full, "L", "3", "parent only", Status.ACTIVE),
                item(sessionFactory, full, "M", "1", "other list", Status.ACTIVE)));
        dao.save(List.of(item(sessionFactory, incremental, "L", "1", "changed", Status.MODIFY),
                item(sessionFactory, incremental, "L", "2", "deleted", Status.DELETE)));
    }

    @Test
    void eachPointSeesTheNewestRowOfEachObjectOfItsChain() {
        saveChain();

        // Through the incremental point item 1 shows its changed name, item 2 is gone because its
        // newest row is DELETE, and item 3 comes from the parent; through the full point the
        // child's rows are not seen at all.
        assertEquals(Set.of("changed", "parent only"), names(dao.getListItems(incremental, "L")));
        assertEquals(Set.of("first", "deleted", "parent only"), names(dao.getListItems(full, "L")));
        // With offset 0 and limit 1 the page holds "parent only", so the DAO's ordering puts it
        // ahead of "changed"; a change in that ordering would break this line.
        assertEquals(List.of("parent only"), dao.getRecursive(incremental, "L", DaoCriteria.newBuilder().setOffset(0).setLimit(1))
                .stream().map(SharePointListItemRow::getName).collect(Collectors.toList()));
    }

    @Test
    void recursiveCountsCountEachObjectOfTheChainOnce() {
        saveChain();

        // Through the incremental point 2 counts items 1 and 3 of L; through the full point item 2
        // still counts, which gives 3.
        assertEquals(2, dao.getRecursiveCount(incremental, "L"));
        assertEquals(3, dao.getRecursiveCount(full, "L"));
        // over every list, as the point attributes count: items 1 and 3 of L, item 1 of M
        assertEquals(3, dao.getRecursiveCount(chainFilter(incremental)));
        // the copy's paged read of the same rows, with a part of the columns only
        List<SharePointListItemRow> rows = dao.getRecursive(chainFilter(incremental), DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(SharePointListItemRow.class, SharePointListItemRow.ID_INDEX, SharePointListItemRow.POINT_ID_INDEX, SharePointListItemRow.EXTERNAL_ID_INDEX)).setOffset(0).setLimit(2));
        // Only the id, point id and external id columns are read, so the name comes back null even
        // though every saved row has a name.
        assertEquals(2, rows.size());
        assertEquals(null, rows.get(0).getName());
    }

    private SharePointListItemRow chainFilter(PointRow pointRow) {
        SharePointListItemRow filter = new SharePointListItemRow();
        filter.setColumnValue(SharePointListItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        // The point-id column holds whatever getAllParentIds returns for the point, so one filter
        // spans the chain without naming a list.
        filter.setColumnValue(SharePointListItemRow.POINT_ID_INDEX, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return filter;
    }

    private static Set<String> names(List<SharePointListItemRow> rows) {
        // The names go into a set, so neither row order nor a repeated name affects these checks.
        return rows.stream().map(SharePointListItemRow::getName).collect(Collectors.toSet());
    }
}
