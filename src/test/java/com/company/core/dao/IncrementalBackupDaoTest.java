/*
 * Runs two comparisons of an incremental point against the lists of its full parent at the same
 * time, one per site, each on its own thread and transaction, with one shared list DAO. Each
 * comparison must keep to its own site. Site S finds L1 again and loses L2, while site T finds
 * none of its lists. After both mark what is left as deleted, the incremental point holds only L1
 * and the full point still has all its lists.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListRow;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.dao.TestRepository.savePoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class IncrementalBackupDaoTest {

    @TempDir
    Path folder;

    @Test
    void eachThreadComparesItsOwnScopeAndMarksDeletedWhatItLost() throws Exception {
        SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory = TestRepository.open(folder);
        SharePointListDao dao = sessionFactory.getDaoFactory().getSharePointListDao();
        PointRow full = savePoint(sessionFactory, null);
        PointRow incremental = savePoint(sessionFactory, full);
        // The full point holds three lists: L1 and L2 in site S, and L3 in site T.
        dao.save(List.of(list(sessionFactory, full, "S", "L1"), list(sessionFactory, full, "S", "L2"), list(sessionFactory, full, "T", "L3")));
        // site T is compared at the same time on another thread, with the same DAO, and finds none
        // of its lists again
        AtomicReference<Throwable> otherFailure = new AtomicReference<>();
        // A failure on this thread would not fail the test, so it is kept in otherFailure and
        // checked on the main thread at the end.
        Thread other = new Thread(() -> {
            try {
                TransactionalProvider.wrap(() -> {
                    // Prepares the scope of site T only and marks all of it deleted without
                    // finding any list, so L3 ends up deleted in the incremental point.
                    RepositoryUtil.preparePreviousBackups(sessionFactory, incremental, null, dao, Map.of("ExternalSiteId", "T"));
                    dao.markDeleted();
                }, sessionFactory);
            } catch (Throwable t) {
                otherFailure.set(t);
            }
        });

        TransactionalProvider.wrap(() -> {
            RepositoryUtil.preparePreviousBackups(sessionFactory, incremental, null, dao, Map.of("ExternalSiteId", "S"));
            // The other thread starts after site S is prepared and is joined before S reads its
            // scope, so the whole T comparison runs inside the open S transaction.
            other.start();
            join(other);
            // Asking for L1 and L3 gives only L1, because L3 belongs to site T and lies outside
            // this thread's scope.
            List<SharePointListRow> found = dao.getTempLastSavepoint(List.of("L1", "L3"));
            assertEquals(List.of("L1"), found.stream().map(SharePointListRow::getExternalId).collect(Collectors.toList()));
            // Taking L1 out of the temporary set marks it as found again, so markDeleted then
            // marks only L2 of site S.
            dao.deleteTempLastSavepoint(List.of(found.get(0).getId()));
            dao.markDeleted();
        }, sessionFactory);

        assertNull(otherFailure.get());
        assertEquals(Set.of("L1"), externalIds(dao.getLists(incremental, "S")));
        assertEquals(Set.of(), externalIds(dao.getLists(incremental, "T")));
        // The full point keeps L1 and L2 for site S, because the deletions are written in the
        // incremental point only.
        assertEquals(Set.of("L1", "L2"), externalIds(dao.getLists(full, "S")));
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static SharePointListRow list(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String externalSiteId, String externalId) {
        // Builds an ACTIVE list row with a generated id in the given site and point.
        SharePointListRow row = new SharePointListRow();
        row.generateId(sessionFactory);
        row.setExternalSiteId(externalSiteId);
        row.setExternalId(externalId);
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);
        return row;
    }

    private static Set<String> externalIds(List<SharePointListRow> rows) {
        return rows.stream().map(SharePointListRow::getExternalId).collect(Collectors.toSet());
    }
}
