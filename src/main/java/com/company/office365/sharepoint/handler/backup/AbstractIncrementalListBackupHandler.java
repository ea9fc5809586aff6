/*
 * Extends the list backup pipeline with an incremental comparison against the previous backup. For
 * INCREMENTAL points, previous backups are prepared through RepositoryUtil before the inherited
 * item processing runs, and the DAO's markDeleted is called afterwards. Both steps are skipped for
 * other backup types, and the whole sequence runs inside TransactionalProvider.wrap. For each
 * converted batch, rows still marked for saving get a checksum over the configured column indexes.
 * In incremental mode, a row whose checksum matches a stored row reuses that row's internal id and
 * is not saved again.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.Dao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Backup handler for entity which can be incremental
 * @param <T> - data type to backup
 * @param <R> - row which associated with item type
 * @param <S> - session factory
 */
public abstract class AbstractIncrementalListBackupHandler<T, R extends Row, S extends SessionFactory<?, ?>>
        extends AbstractListBackupHandler<T, R, S> {

    /**
     * Maps a master external id parameter name to its value. It is filled by addMasterExternalId
     * and handed to RepositoryUtil.preparePreviousBackups, so entries must be added before
     * processing starts. Adding the same name twice overwrites the earlier value.
     */
    protected final Map<String, String> masterExternalIds;

    {
        masterExternalIds = new HashMap<>();
    }

    protected abstract IncrementalBackupDao<R> getIncrementalBackupDao();

    /**
     * Column indexes fed to the checksum. A null or empty array leaves the CHECKSUM column unset.
     */
    protected abstract int[] getCheckSumIndexes();


    @Override
    protected Dao<R> getDao() {
        // The incremental DAO also serves as the general DAO, so rows saved by the base pipeline
        // go through the same DAO that reads and clears the temporary savepoint.
        return getIncrementalBackupDao();
    }

    public void addMasterExternalId(String masterExternalIdParamName, String masterExternalId) {
        this.masterExternalIds.put(masterExternalIdParamName, masterExternalId);
    }

    @Override
    protected Void processItems() {
        TransactionalProvider.wrap(this::processIncrementalBackupItems, getSessionFactory());
        return null;
    }

    private void processIncrementalBackupItems() {
        // Order matters here. Preparation runs before any part is compared through
        // getTempLastSavepoint, and markDeleted runs only after every part has been processed.
        preparePreviousBackups();
        super.processItems();
        finishPreviousBackups();
    }

    private void preparePreviousBackups() {
        if (isIncrementalBackup()) {
            RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, null, getIncrementalBackupDao(),
                    masterExternalIds);
        }
    }


    private boolean isIncrementalBackup() {
        return pointRow.getType() == BackupType.INCREMENTAL;
    }

    private void finishPreviousBackups() {
        if (isIncrementalBackup()) {
            markDeleted();
        }
    }

    protected void markDeleted() {
        getIncrementalBackupDao().markDeleted();
    }

    @Override
    protected void setRowFields(R row) {
        // Every converted row gets a fresh id and ACTIVE status. The incremental comparison may
        // later replace INTERNAL_ID with a stored id or set STATUS to MODIFY.
        row.generateId(getSessionFactory());
        row.setColumnValue(IndexDefinition.STATUS, Status.ACTIVE);
    }

    @Override
    protected void itemAndRowListAction(List<ItemAndRow> itemAndRows) {
        super.itemAndRowListAction(itemAndRows);
        // Checksums must be set before the comparison, because the comparison matches rows by
        // CHECKSUM.
        setRowChecksums(itemAndRows);
        if (isIncrementalBackup()) {
            incrementalBackupAction(itemAndRows);
        }
    }

    /**
     * Backup action for incremental backups
     * @param itemAndRows - pack of ITEM and ROW
     */
    protected void incrementalBackupAction(List<ItemAndRow> itemAndRows) {
        IncrementalBackupDao<R> incrementalBackupDao = getIncrementalBackupDao();

        // Loads the stored rows for this batch's external ids and drops those with DELETE status,
        // so a deleted item that reappears is treated as new.
        List<R> existingRows = incrementalBackupDao.getTempLastSavepoint(
                itemAndRows.stream()
                        .map(itemAndRow -> (String) itemAndRow.getRow().getGenericColumnValue(IndexDefinition.EXTERNAL_ID))
                        .collect(Collectors.toList()));
        existingRows.removeIf(r -> Objects.equals(r.getGenericColumnValue(IndexDefinition.STATUS), Status.DELETE));

        incrementalBackupActionForItemAndRows(itemAndRows, existingRows);


        // Every fetched non-deleted row, matched or not, is removed from the temporary savepoint
        // by its internal id once the batch has been compared.
        incrementalBackupDao.deleteTempLastSavepoint(existingRows.stream()
                .map(existingRow -> (String) existingRow.getGenericColumnValue(IndexDefinition.INTERNAL_ID))
                .collect(Collectors.toList()));
        notifyDetailedInfoProcessedRow(existingRows);
    }

    /**
     * Compares the new itemAndRows with the previously saved rows and sets the necessary fields for each ITEM
     * @param itemAndRows   list of ITEM and related ROW
     * @param existingRows  list of saved ROW present by ITEM from before backup
     */
    protected void incrementalBackupActionForItemAndRows(List<ItemAndRow> itemAndRows,
                                                         List<R> existingRows) {
        itemAndRows.forEach(itemAndRow -> {
            String checksum = (String) itemAndRow.getRow().getGenericColumnValue(IndexDefinition.CHECKSUM);

            // Matching is by checksum across all fetched rows, not by external id, and
            // Objects.equals treats two null checksums as equal. Example: stored A has checksum x.
            // A new A with checksum x takes A's internal id and is not saved. A new A with
            // checksum y is saved with MODIFY status. A new B with no stored row stays ACTIVE.
            R existingRow = existingRows.stream()
                    .filter(r -> Objects.equals(r.getGenericColumnValue(IndexDefinition.CHECKSUM), checksum))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(existingRow)) {
                itemAndRow.getRow().setColumnValue(IndexDefinition.INTERNAL_ID,
                        existingRow.getGenericColumnValue(IndexDefinition.INTERNAL_ID));
                itemAndRow.setNeedToSave(false);

            } else {
                R row = itemAndRow.getRow();

                String externalId = (String) row.getGenericColumnValue(IndexDefinition.EXTERNAL_ID);
                if (existingRows.stream().anyMatch(r ->
                        Objects.equals(r.getGenericColumnValue(IndexDefinition.EXTERNAL_ID), externalId))) {
                    row.setColumnValue(IndexDefinition.STATUS, Status.MODIFY);
                }
            }
        });
    }


    protected void setRowChecksums(List<ItemAndRow> rows) {
        // Skips rows whose needToSave flag was already cleared, so they get no checksum.
        rows.stream()
                .filter(ItemAndRow::isNeedToSave)
                .forEach(itemAndRow -> setRowChecksum(itemAndRow.getRow()));
    }

    private void setRowChecksum(R row) {
        int[] checkSumIndexes = getCheckSumIndexes();
        if (Objects.nonNull(checkSumIndexes) && checkSumIndexes.length > 0) {
            row.setColumnValue(IndexDefinition.CHECKSUM, calcChecksum(row, checkSumIndexes));
        }
    }

    /**
     * Protected so a subclass can replace the checksum algorithm while setRowChecksum keeps its
     * guard against null or empty indexes.
     */
    protected String calcChecksum(R row, int[] checkSumIndexes) {
        return RowUtils.checksum(row, checkSumIndexes);
    }
}
