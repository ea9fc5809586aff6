/*
 * Backs up a list of items in parts. Each part passes through an optional per-item preprocessing
 * hook, conversion of items into rows, a list-level hook, saving of the rows still marked for
 * saving, progress accounting and a per-item post-processing step. The nested ItemAndRow pairs
 * each source item with its row and a needToSave flag; clearing the flag keeps that row out of the
 * save. The point row and parent handler come from the init overloads, which must run before
 * processing. Many protected methods are empty hooks for subclasses.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.gate.CacheableGate;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.handler.AbstractListHandler;
import com.company.product.row.Row;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 *
 * @param <T> - data type to backup
 * @param <R> - row which associated with item type
 * @param <S> - session factory
 */
public abstract class AbstractListBackupHandler<T, R extends Row, S extends SessionFactory<?, ?>>
        extends AbstractListHandler<Void, T, S> {

    /**
     * Running total of rows saved on the current thread. It is reset to zero by initResult and
     * used only for the progress log line. Example: parts that save 3 rows and then 5 rows log 3
     * and then 8.
     */
    private final ThreadLocal<Integer> commonSavedRowCount;

    {
        commonSavedRowCount = new ThreadLocal<>();
    }

    /**
     * Set only by the four-argument init and null otherwise, in which case cacheable gates are not
     * forwarded anywhere.
     */
    protected AbstractBackupHandler<?, ?, ?> parentBackupHandler;
    protected PointRow pointRow;

    protected abstract Dao<R> getDao();

    protected abstract Class<R> getRowClass();

    protected abstract void setRowFields(R row);

    protected void setMasterExternalIds(R row) {}

    protected void itemAndRowAction(PointRow pointRow, T item, R row) {}

    /**
     * Rows are grouped by this value and saved level by level in ascending order. The default puts
     * every row on level 0, which gives one save call per part.
     */
    protected int getRowLevel(ItemAndRow itemAndRow) {
        return 0;
    };

    protected void afterRowSaveAction(PointRow pointRow, T item, R row) {}

    protected T preBackupItemData(S sessionFactory, PointRow pointRow, T item) {
        return item;
    }

    protected void postBackupItemData(S sessionFactory, PointRow pointRow, ItemAndRow itemAndRow) {}


    /**
     * Size added to the session's processed size for each saved row. The default of 0 leaves
     * progress unchanged.
     */
    protected long getItemAndRowSize(AbstractListBackupHandler<T, R, S>.ItemAndRow itemAndRow) {
        return 0;
    }


    protected void prePostBackupItemsAction(List<ItemAndRow> itemAndRows) {}


    public AbstractBackupHandler<?, ?, ?> getParentBackupHandler() {
        return parentBackupHandler;
    }

    public void setPointRow(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected Void initResult() {
        commonSavedRowCount.set(0);
        return null;
    }

    protected void itemAndRowListAction(List<ItemAndRow> itemAndRows) {}



    @Override
    protected void preProcessItems(String[] dataIds) {}


    @Override
    protected void postProcessItems(String[] dataIds, int itemCount, Void result) {}

    @Override
    protected Void processItemPart(Void result, List<T> items) {
        // Items for which preBackupItemData returns null are dropped before conversion.
        List<T> finalItems = preBackupItemsAction(items);
        // backupList returns every converted pair, including those not saved, so post-processing
        // still sees unchanged items.
        List<AbstractListBackupHandler<T, R, S>.ItemAndRow> itemAndRows = backupList(finalItems);
        postBackupItemsAction(itemAndRows);
        return null;
    }

    private List<T> preBackupItemsAction(List<T> items) {
        final S sessionFactory = getSessionFactory();
        sessionFactory.isAborted();
        return items.stream()
                .map(item -> preBackupItemData(sessionFactory, pointRow, item))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<ItemAndRow> backupList(List<T> items) {
        List<ItemAndRow> itemAndRows = convertItemsToRows(items);

        // Runs before the needToSave filter, so this hook decides which rows get saved.
        itemAndRowListAction(itemAndRows);

        List<ItemAndRow> newItemAndRows = itemAndRows.stream()
                .filter(ItemAndRow::isNeedToSave)
                .collect(Collectors.toList());

        // From here on, hooks and notifications see only the rows that will be saved.
        newItemAndRows.forEach(itemAndRow -> itemAndRowAction(pointRow, itemAndRow.getItem(), itemAndRow.getRow()));

        notifyDetailedInfoProcessed(newItemAndRows);

        saveRowsInLevelOrder(newItemAndRows);

        // Progress is counted only for saved rows, and only after the save has completed.
        considerBackupProgress(newItemAndRows);

        notifyDetailedInfoSaved(newItemAndRows);

        commonSavedRowCount.set(commonSavedRowCount.get() + newItemAndRows.size());
        getSessionFactory().info("Information about {} \"{}\"-items has been saved into backup",
                commonSavedRowCount.get(), getRowClass().getSimpleName());

        return itemAndRows;
    }

    private void saveRowsInLevelOrder(List<ItemAndRow> itemAndRows) {
        final Dao<R> dao = getDao();
        // Example: levels a=0, b=1 and c=0 give {0:[a,c], 1:[b]}. Rows a and c are saved in one
        // call, and their afterRowSaveAction runs before b is saved.
        Map<Integer, List<ItemAndRow>> mapItemAndRow = itemAndRows.stream().collect(Collectors.groupingBy(this::getRowLevel));

        List<Integer> levels = mapItemAndRow.keySet().stream().sorted().collect(Collectors.toList());

        for (Integer level : levels) {
            List<ItemAndRow> packItemAndRows = mapItemAndRow.get(level);
            dao.save(packItemAndRows.stream().map(ItemAndRow::getRow).collect(Collectors.toList()));

            packItemAndRows.forEach(itemAndRow ->
                    afterRowSaveAction(pointRow, itemAndRow.getItem(), itemAndRow.getRow()));
        }
    }

    protected void notifyDetailedInfoProcessedRow(List<R> existingRows) {}


    protected void notifyDetailedInfoProcessed(List<ItemAndRow> existingRows) {}


    protected void notifyDetailedInfoSaved(List<ItemAndRow> newItemAndRows) {}


    protected List<ItemAndRow> convertItemsToRows(List<T> items) {
        return prepareRowsFromItems(items);
    }

    /**
     * Adds the size of the given items to the processed size of the session
     * @param itemAndRows
     */
    private void considerBackupProgress(List<ItemAndRow> itemAndRows) {
        considerItemAndRowsSize(getCommonItemAndRowsSize(itemAndRows));
    }

    private long getCommonItemAndRowsSize(List<ItemAndRow> itemAndRows) {
        // Sums the per-row sizes starting from 0, so an empty list adds nothing.
        return itemAndRows.stream()
                .map(this::getItemAndRowSize)
                .reduce(0L, Long::sum);
    }

    /**
     * Adds the given size to the processed size of the session
     * @param itemAndRowsSize
     */
    private void considerItemAndRowsSize(long itemAndRowsSize) {
        getSessionFactory().getProcessedSize().addAndGet(itemAndRowsSize);
    }







    /**
     * needToSave starts true for every pair. Only a cleared flag keeps the row out of the save,
     * the save notifications and the progress count.
     */
    protected class ItemAndRow {
        private final T item;
        private final R row;
        private boolean needToSave;

        {
            needToSave = true;
        }

        public ItemAndRow(T item, R row) {
            this.item = item;
            this.row = row;
        }

        public T getItem() {
            return item;
        }

        public R getRow() {
            return row;
        }

        public boolean isNeedToSave() {
            return needToSave;
        }

        public void setNeedToSave(boolean needToSave) {
            this.needToSave = needToSave;
        }

        @Override
        public String toString() {
            return "ItemAndRow{item=" + item + ", row=" + row + ", needToSave=" + needToSave + '}';
        }
    }

    private List<ItemAndRow> prepareRowsFromItems(List<T> items) {
        Class<R> rowClass = getRowClass();
        // Conversion uses the application's conversion service with the row class as the target.
        // Items that convert to null are dropped. The peek step runs setRowFields and then
        // setMasterExternalIds on each remaining row as the stream is collected.
        return items
                .stream()
                .map(item -> new ItemAndRow(item,
                        ApplicationContextProvider.getConversionService().convert(item, rowClass)))
                .filter(itemAndRow -> Objects.nonNull(itemAndRow.getRow()))
                .peek(itemAndRow -> {
                    R row = itemAndRow.getRow();
                    setRowFields(row);
                    setMasterExternalIds(row);
                })
                .collect(Collectors.toList());
    }

    private void postBackupItemsAction(List<ItemAndRow> itemAndRows) {
        getSessionFactory().isAborted();
        prePostBackupItemsAction(itemAndRows);

        // Either path calls postBackupItemData once per pair, whether or not that pair's row was
        // saved.
        if (canBeParalleled(itemAndRows)) {
            postBackupItemsActionConcurrently(itemAndRows);
        } else {
            postBackupItemsActionSequentially(itemAndRows);
        }
    }

    private void postBackupItemsActionConcurrently(List<ItemAndRow> itemAndRows) {
        final S sessionFactory = getSessionFactory();
        processingDataConcurrently(itemAndRows,
                itemAndRow -> postBackupItemData(sessionFactory, pointRow, itemAndRow));
    }

    private void postBackupItemsActionSequentially(List<ItemAndRow> itemAndRows) {
        final S sessionFactory = getSessionFactory();
        itemAndRows.forEach(itemAndRow -> {
            sessionFactory.isAborted();
            postBackupItemData(sessionFactory, pointRow, itemAndRow);
        });
    }

    public void init(S sessionFactory, PointRow pointRow, String... dataIds) {
        super.init(sessionFactory, dataIds);

        this.pointRow = pointRow;
    }

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler,
                     S sessionFactory, PointRow pointRow, String... dataIds) {
        // The parent handler is assigned before the gate is registered, because
        // addToCacheableGateSet forwards only when a parent is present.
        init(sessionFactory, pointRow, dataIds);
        this.parentBackupHandler = parentBackupHandler;

        ItemGate<T> itemGate = getItemGate();
        if (itemGate instanceof CacheableGate) {
            addToCacheableGateSet(((CacheableGate) itemGate));
        }
    }

    public void addToCacheableGateSet(CacheableGate cacheableGate) {
        // Without a parent handler, the gate is not registered anywhere.
        if (Objects.nonNull(parentBackupHandler)) {
            parentBackupHandler.addToCacheableGateSet(cacheableGate);
        }
    }


    @Override
    protected String getItemClassSimpleName(Object item) {
        // For an ItemAndRow, the name becomes the inherited name followed by a dot and the class
        // name of the wrapped item.
        return item instanceof AbstractListBackupHandler.ItemAndRow
                ? String.format("%s.%s", super.getItemClassSimpleName(item), ((ItemAndRow) item).getItem().getClass().getSimpleName())
                : super.getItemClassSimpleName(item);
    }

}
