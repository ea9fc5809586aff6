/*
 * Gate for data inside a SharePoint list that reads the site id and list id from the front of the
 * generic id arguments. It stores both per thread and passes the remaining ids to the subclass's
 * five-argument page fetch. It clears them together with the rest of the thread-local state.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.CacheableGate;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointDataGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class AbstractSharePointListDataGate<D, T> extends AbstractSharePointRequestBuilderProvider<D, T>
        implements SharePointDataGate<D, T>, CacheableGate {

    /**
     * Thread-local so concurrent fetches on a shared gate keep separate ids; returns null on a
     * thread that has not fetched yet or after removeThreadLocalData.
     */
    private final ThreadLocal<String> siteId = new ThreadLocal<>();

    private final ThreadLocal<String> listId = new ThreadLocal<>();

    protected abstract IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> filterMap, String siteId, String listId, String... dataIds);

    public String getSiteId() {
        return siteId.get();
    }

    public String getListId() {
        return listId.get();
    }

    @Override
    protected IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> filterMap, String... ids) {

        // ids must start with the site id and then the list id, or this throws
        // ArrayIndexOutOfBoundsException. For example, [s, l, p1] becomes dataIds [p1].
        siteId.set(ids[0]);
        listId.set(ids[1]);

        // With exactly two ids the subList is empty, and the subclass gets an empty array.
        List<String> idList = new ArrayList<>(Arrays.asList(ids).subList(2, ids.length));

        return getStartDataCollectionPage(gettingSize, filterMap, siteId.get(), listId.get(), idList.toArray(new String[0]));
    }

    @Override
    public List<T> getFullSharePointListData(String siteId, String listId, String... dataIds) {
        return SharePointDataGate.super.getFullSharePointListData(siteId, listId, dataIds);
    }

    @Override
    public void removeThreadLocalData() {

        super.removeThreadLocalData();
        siteId.remove();
        listId.remove();
    }

}
