package com.company.core.gate;

import com.company.core.data.SessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A data gate that can keep the item pages it read in a cache given by its subclass, keyed by the
 * ids of the request. A request seen before is answered from the cache, page by page.
 */
public abstract class AbstractCacheableDataGate<D, T, S extends SessionFactory<?, ?>> extends AbstractGate<S>
        implements CacheableGate {

    private Map<List<String>, List<List<T>>> dataCache;

    /**
     * Per thread: the pages being collected for the cache, or being replayed from it.
     */
    private final ThreadLocal<List<List<T>>> cachedPages = new ThreadLocal<>();
    private final ThreadLocal<List<String>> cacheKey = new ThreadLocal<>();
    private final ThreadLocal<Integer> cachedPageIndex = new ThreadLocal<>();

    public abstract List<D> getFirstDataPartList(boolean gettingSize, Map<String, String> filterMap, String... ids);

    public abstract List<D> getNextDataPartList();

    public abstract T createDto(D data);

    /**
     * Whether a piece of data is handed out at all.
     */
    public boolean filterData(D data) {
        return true;
    }

    protected void setDataCache(Map<List<String>, List<List<T>>> dataCache) {
        this.dataCache = dataCache;
    }

    @Override
    public void clearDataCache() {
        if (Objects.nonNull(dataCache)) {
            dataCache.clear();
        }
    }

    public List<T> convertToDtoList(List<D> dataList) {
        return Objects.isNull(dataList) ? null
                : dataList.stream().filter(this::filterData).map(this::createDto).collect(Collectors.toList());
    }

    public List<T> getFirstItemPart(boolean gettingSize, String... dataIds) {
        removeCacheState();
        if (Objects.nonNull(dataCache)) {
            List<String> key = Arrays.asList(dataIds);
            List<List<T>> pages = dataCache.get(key);
            if (Objects.nonNull(pages)) {
                cachedPages.set(pages);
                cachedPageIndex.set(0);
                return nextCachedPage();
            }
            cacheKey.set(key);
            cachedPages.set(new ArrayList<>());
        }
        return collect(convertToDtoList(getFirstDataPartList(gettingSize, null, dataIds)));
    }

    public List<T> getNextItemPart() {
        if (Objects.nonNull(cachedPageIndex.get())) {
            return nextCachedPage();
        }
        return collect(convertToDtoList(getNextDataPartList()));
    }

    private List<T> nextCachedPage() {
        int index = cachedPageIndex.get();
        List<List<T>> pages = cachedPages.get();
        cachedPageIndex.set(index + 1);
        return index < pages.size() ? new ArrayList<>(pages.get(index)) : null;
    }

    /**
     * Records a page read from the service; the last (null) page stores the whole request in the
     * cache.
     */
    private List<T> collect(List<T> items) {
        List<List<T>> pages = cachedPages.get();
        if (Objects.nonNull(pages)) {
            if (Objects.nonNull(items)) {
                pages.add(new ArrayList<>(items));
            } else {
                dataCache.put(cacheKey.get(), pages);
                removeCacheState();
            }
        }
        return items;
    }

    private void removeCacheState() {
        cachedPages.remove();
        cacheKey.remove();
        cachedPageIndex.remove();
    }

    public void removeThreadLocalData() {
        removeCacheState();
    }
}
