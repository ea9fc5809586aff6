/*
 * Pages through data for a gate. The first page comes from the subclass's
 * getStartDataCollectionPage, which an error hook can retry or skip; later pages come from
 * advancing the same IteratorGate. Each page's items are checked with validateDataItem, and the
 * page is fetched again up to a configured number of attempts before invalid items are filtered
 * out. The current page is kept per thread, so getFirstDataPartList must come before
 * getNextDataPartList on that thread. Snapshots of the initial field sets are restored before each
 * first page.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.IteratorGate;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class AbstractSharePointRequestBuilderProvider<D, T> extends AbstractSharePointGate<D, T> {

    /**
     * Snapshot of the select set taken by initFieldSets, used to reset the live set at the start
     * of each first-page request.
     */
    private final Set<String> selectFieldSourceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Set<String> expandFieldSourceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Each thread's current page, which getNextDataPartList advances; null until a first page is
     * fetched.
     */
    private final ThreadLocal<IteratorGate<D>> dataCollectionPage = new ThreadLocal<>();

    protected abstract IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> filterMap, String... ids);

    /**
     * Hook for subclasses; by default every failure of the first-page fetch goes to throwError.
     */
    protected GettingStartDataCollectionPageErrorAction processGettingStartDataCollectionPageError(Throwable throwable, String... ids) {
        return GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION;
    }

    @Override
    public void initFieldSets() {

        super.initFieldSets();
        storeFieldSetsCopies();
    }

    protected void storeFieldSetsCopies() {

        // Clearing first makes a repeated initFieldSets replace the snapshot instead of merging
        // into it.
        selectFieldSourceSet.clear();
        selectFieldSourceSet.addAll(getSelectFieldSet());
        expandFieldSourceSet.clear();
        expandFieldSourceSet.addAll(getExpandFieldSet());
    }

    /**
     * Synchronized because the field sets being reset are shared by all threads using this gate.
     */
    public synchronized List<D> getFirstDataPartList(boolean gettingSize, Map<String, String> filterMap, String... ids) {

        // restore initial field sets
        Set<String> selectFieldSet = getSelectFieldSet();
        selectFieldSet.clear();
        selectFieldSet.addAll(selectFieldSourceSet);
        Set<String> expandFieldSet = getExpandFieldSet();
        expandFieldSet.clear();
        expandFieldSet.addAll(expandFieldSourceSet);

        return getAndSetDataCollectionPageCurrentPage(() -> {

            IteratorGate<D> dataCollectionPage = null;
            boolean repeatGettingStartDataCollectionPage;

            do {

                try {
                    // This call sits inside the supplier, so each validation retry sends a fresh
                    // first-page request.
                    dataCollectionPage = getStartDataCollectionPage(gettingSize, filterMap, ids);
                    repeatGettingStartDataCollectionPage = false;
                } catch (Throwable t) {
                    repeatGettingStartDataCollectionPage = handleFirstDataPartListError(t, ids);
                }

            } while (repeatGettingStartDataCollectionPage);

            return dataCollectionPage;
        });
    }

    @Override
    public List<T> convertToDtoList(List<D> dataList) {
        return super.convertToDtoList(dataList);
    }

    private boolean handleFirstDataPartListError(Throwable throwable, String... ids) {

        GettingStartDataCollectionPageErrorAction gettingStartDataCollectionPageErrorAction = processGettingStartDataCollectionPageError(throwable, ids);

        // IGNORE and REPEAT only log the error; the caller loops again only on REPEAT, while
        // IGNORE ends the loop with the page still null, so the first part list comes back null.
        if (gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.IGNORE
                || gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.REPEAT) {
            getSessionFactory().error(throwable.getMessage(), throwable);
        } else if (gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION) {
            throwError(throwable);
        }

        return gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.REPEAT;
    }

    public List<D> getNextDataPartList() {

        List<D> result = null;
        IteratorGate<D> startDataCollectionPage = dataCollectionPage.get();

        if (Objects.nonNull(startDataCollectionPage) && startDataCollectionPage.hasNext()) {
            startDataCollectionPage.next();
            // The supplier returns the same advanced page on every attempt, so retries reread its
            // current value instead of fetching again.
            result = getAndSetDataCollectionPageCurrentPage(() -> startDataCollectionPage);
        }

        return result;
    }

    private List<D> getAndSetDataCollectionPageCurrentPage(Supplier<IteratorGate<D>> dataCollectionPageSupplier) {

        List<D> result = null;
        IteratorGate<D> dataCollectionPage = null;
        boolean needToRepeat = true;

        // Runs at least once even if the configured maximum is zero or negative; with a maximum of
        // 3 it tries up to three times and sleeps before the second and third attempts.
        for (int i = 1; needToRepeat && i <= Math.max(sharePointPropertyHolder.getGateDataListValidationAttemptMaxNumber(), 1); i++) {

            if (i > 1) {

                sleepBeforeActionRepeat(i);
                getSessionFactory().warn("Attempt number {} to get data list...", i);
            }

            result = null;
            dataCollectionPage = dataCollectionPageSupplier.get();
            // A null page stops the loop at once and leaves the result null.
            needToRepeat = Objects.nonNull(dataCollectionPage);

            if (needToRepeat) {

                result = dataCollectionPage.getValue();
                needToRepeat = !validateDataList(result);
            }
        }

        // Still true only when every attempt produced invalid items; the last attempt's list is
        // then filtered, not discarded.
        if (needToRepeat) {
            result = refineDataList(result);
        }

        // Stored even when null, so a later getNextDataPartList on this thread returns null.
        this.dataCollectionPage.set(dataCollectionPage);

        return result;
    }

    private void sleepBeforeActionRepeat(int attemptNumber) {

        long timeout = sharePointPropertyHolder.getSleepBeforeRequestAttemptTimeout();

        if (timeout > 0) {
            sleep(timeout, TimeUnit.MILLISECONDS);
        }
    }

    private boolean validateDataList(List<D> dataList) {

        List<D> invalidDataList = getInvalidDataList(dataList);
        boolean result = invalidDataList.isEmpty();

        if (!result) {

            getSessionFactory().warn("There is (are) {} invalid \"{}\"-data item(s):",
                    invalidDataList.size(), invalidDataList.get(0).getClass().getName());
        }

        return result;
    }

    private List<D> getInvalidDataList(List<D> dataList) {
        return dataList.stream().filter(d -> !validateDataItem(d)).collect(Collectors.toList());
    }

    protected boolean validateDataItem(D data) {
        return true;
    }

    private List<D> refineDataList(List<D> dataList) {

        List<D> refinedDataList = dataList;

        if (Objects.nonNull(dataList) && !dataList.isEmpty()) {

            // For example, 10 items with 2 failing validateDataItem give 8 items and a log line
            // reporting 2 removed.
            refinedDataList = dataList.stream().filter(this::validateDataItem).collect(Collectors.toList());
            getSessionFactory().warn("{} invalid \"{}\"-data items have been removed from data list",
                    dataList.size() - refinedDataList.size(), dataList.get(0).getClass().getName());
        }

        return refinedDataList;
    }

    @Override
    public void removeThreadLocalData() {
        super.removeThreadLocalData();
        dataCollectionPage.remove();
    }

    protected enum GettingStartDataCollectionPageErrorAction {

        REPEAT,
        IGNORE,
        THROW_EXCEPTION
    }

}
