package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.row.Row;

import java.util.List;
import java.util.Map;

/**
 * The comparison of an incremental backup with the point before it. Preparing it takes the
 * temporary last savepoint: the objects that the previous point holds in the scope being backed up
 * (such as the lists of one site), not counting deleted ones. Each object found again is taken out
 * of it; what is left at the end was deleted since, and is written into the new point as DELETE
 * rows. The temporary last savepoint belongs to the thread that prepared it, so one DAO can serve
 * several scopes at once on different threads; it lasts until it is marked deleted, prepared again
 * on the thread, or the unit of work (TransactionalProvider) that prepared it ends.
 */
public interface IncrementalBackupDao<T extends Row> extends Dao<T> {

    /**
     * Prepares the temporary last savepoint of this thread for the new point: the newest rows of
     * the previous point's chain whose columns have the values of the master external ids, keyed
     * by their external ids. Without a previous point it is empty.
     */
    void prepareTempLastSavepoint(PointRow pointRow, PointRow previousPointRow, Map<String, String> masterExternalIds);

    /**
     * The rows of the temporary last savepoint with the given external ids.
     */
    List<T> getTempLastSavepoint(List<String> externalIds);

    /**
     * Takes the rows with the given internal ids out of the temporary last savepoint.
     */
    void deleteTempLastSavepoint(List<String> ids);

    /**
     * A batch of the rows still in the temporary last savepoint; empty when none is left.
     */
    List<T> getDeleted();

    /**
     * Saves the rows in one batch.
     */
    void saveTotal(List<T> rows);

    /**
     * Writes a DELETE row into the new point for each row still in the temporary last savepoint,
     * and ends it.
     */
    void markDeleted();
}
