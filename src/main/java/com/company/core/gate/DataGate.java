package com.company.core.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An item gate that reads raw data of type D and hands it out as items of type T.
 */
public interface DataGate<D, T> extends ItemGate<T> {

    List<D> getFirstDataPartList(boolean gettingSize, Map<String, String> filterMap, String... ids);

    List<D> getNextDataPartList();

    List<T> convertToDtoList(List<D> dataList);

    /**
     * Every item for the given ids, all pages read.
     */
    default List<T> getAllItems(String... ids) {
        List<T> result = new ArrayList<>();
        try {
            for (List<T> part = getFirstItemPart(false, ids); Objects.nonNull(part); part = getNextItemPart()) {
                result.addAll(part);
            }
        } finally {
            removeThreadLocalData();
        }
        return result;
    }

    default List<T> getItemList(String... ids) {
        return getAllItems(ids);
    }

    /**
     * Every piece of data for the given ids, all pages read, unfiltered.
     */
    default List<D> getDataList(String... ids) {
        return getDataListByFilter(false, null, ids);
    }

    default List<D> getDataListByFilter(boolean gettingSize, Map<String, String> filterMap, String... ids) {
        List<D> result = new ArrayList<>();
        try {
            for (List<D> part = getFirstDataPartList(gettingSize, filterMap, ids); Objects.nonNull(part); part = getNextDataPartList()) {
                result.addAll(part);
            }
        } finally {
            removeThreadLocalData();
        }
        return result;
    }

    /**
     * The items whose field has the given value, asked of the service as a filter.
     */
    default List<T> getItemListByFieldValue(boolean gettingSize, String fieldName, String value, String... ids) {
        return convertToDtoList(getDataListByFilter(gettingSize, Collections.singletonMap(fieldName, value), ids));
    }

    default T getFirstItemByFieldValue(boolean gettingSize, String fieldName, String value, String... ids) {
        List<T> items = getItemListByFieldValue(gettingSize, fieldName, value, ids);
        return Objects.isNull(items) || items.isEmpty() ? null : items.get(0);
    }
}
