/*
 * Gate for site-level data that takes the site id from the first of the generic id arguments,
 * stores it per thread and passes the rest to the subclass's three-argument fetch; the gettingSize
 * flag is not passed on.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.CacheableGate;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointDataGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractSharePointSiteDataGate<D, T> extends AbstractSharePointRequestBuilderProvider<D, T>
        implements SharePointDataGate<D, T>, CacheableGate {

    private final ThreadLocal<String> siteId = new ThreadLocal<>();

    public String getSiteId() {
        return siteId.get();
    }

    public void setSiteId(String siteId) {
        this.siteId.set(siteId);
    }

    protected abstract IteratorGate<D> getStartDataCollectionPage(Map<String, String> filterMap, String siteId, String... ids);

    @Override
    protected IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> filterMap, String... ids) {

        List<String> idList = new ArrayList<>();

        // With null or no ids the thread's site id stays as it was, for example a value from
        // setSiteId, and the subclass gets an empty array; the ids [s, a, b] give site s and ids
        // [a, b].
        if (Objects.nonNull(ids) && ids.length > 0) {

            setSiteId(ids[0]);
            idList.addAll(Arrays.asList(ids).subList(1, ids.length));
        }

        return getStartDataCollectionPage(filterMap, getSiteId(), idList.toArray(new String[0]));
    }

    @Override
    public void removeThreadLocalData() {
        super.removeThreadLocalData();
        siteId.remove();
    }

}
