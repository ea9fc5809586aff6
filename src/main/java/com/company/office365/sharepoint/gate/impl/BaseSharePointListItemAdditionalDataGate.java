/*
 * Adds to the token-holding gate a per-instance cache of descriptor sets, keyed by site URL, list
 * display name and item id. Subclasses look up with getFromCache, fetch on a miss and store with
 * putToCache; clearDataCache empties the map. getCurrentAccessToken is reopened as public.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.CacheableGate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @param <D> type of the cached list item additional data descriptor
 */
public class BaseSharePointListItemAdditionalDataGate<D>
        extends BaseSharePointApiAuthorizationTokenHolderGate
        implements CacheableGate {
    /**
     * Once the map holds this many keys, putToCache stores nothing, not even replacements for keys
     * already present, until clearDataCache runs.
     */
    private static final int MAX_ADDITIONAL_DATA_DESCRIPTOR_CACHE_NUMBER = 1000;

    /**
     * Value key whose equality and hash cover all three fields and accept nulls, so two keys built
     * from the same strings find the same entry.
     */
    protected static class SharePointListItemAdditionalDataDescriptorKey {
        private final String siteWebUrl;
        private final String listDisplayName;
        private final String listItemId;

        public SharePointListItemAdditionalDataDescriptorKey(
                String siteWebUrl, String listDisplayName, String listItemId) {
            this.siteWebUrl = siteWebUrl;
            this.listDisplayName = listDisplayName;
            this.listItemId = listItemId;
        }

        public String getSiteWebUrl() {
            return siteWebUrl;
        }

        public String getListDisplayName() {
            return listDisplayName;
        }

        public String getListItemId() {
            return listItemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            SharePointListItemAdditionalDataDescriptorKey that = (SharePointListItemAdditionalDataDescriptorKey) o;
            return Objects.equals(siteWebUrl, that.siteWebUrl)
                    && Objects.equals(listDisplayName, that.listDisplayName)
                    && Objects.equals(listItemId, that.listItemId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(siteWebUrl, listDisplayName, listItemId);
        }

        @Override
        public String toString() {
            return "SharePointListItemAdditionalDataDescriptorKey{"
                    + "siteWebUrl='" + siteWebUrl + '\'' + ", listDisplayName='" + listDisplayName + '\''
                    + ", listItemId='" + listItemId + '\'' + '}';
        }
    }

    /**
     * Plain HashMap held by each instance, not static, so each gate keeps its own entries.
     */
    private final Map<SharePointListItemAdditionalDataDescriptorKey, Set<D>>
            sharePointListItemAdditionalDataDescriptorCache = new HashMap<>();

    /**
     * Returns null both for a key never stored and for one skipped because of the cap or a null
     * set.
     */
    protected Set<D> getFromCache(
            SharePointListItemAdditionalDataDescriptorKey sharePointListItemAdditionalDataDescriptorKey) {
        return sharePointListItemAdditionalDataDescriptorCache.get(sharePointListItemAdditionalDataDescriptorKey);
    }

    protected void putToCache(
            SharePointListItemAdditionalDataDescriptorKey sharePointListItemAdditionalDataDescriptorKey,
            Set<D> sharePointListItemAdditionalDataDescriptors) {
        // Example: with 999 entries a put stores the 1000th; with 1000, size() < 1000 is false and
        // the set is dropped, so getFromCache keeps returning null for that key.
        if (Objects.nonNull(sharePointListItemAdditionalDataDescriptors)
                && sharePointListItemAdditionalDataDescriptorCache.entrySet().size()
                < MAX_ADDITIONAL_DATA_DESCRIPTOR_CACHE_NUMBER) { // cache size is capped
            sharePointListItemAdditionalDataDescriptorCache.put(sharePointListItemAdditionalDataDescriptorKey,
                    sharePointListItemAdditionalDataDescriptors);
        }
    }

    public void clearDataCache() {
        sharePointListItemAdditionalDataDescriptorCache.clear();
    }

    /**
     * Widens the inherited protected method to public without changing what it does.
     */
    @Override
    public Pair<String, String> getCurrentAccessToken(String siteWebUrl) {
        return super.getCurrentAccessToken(siteWebUrl);
    }

}
