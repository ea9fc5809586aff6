/*
 * Shared helpers for subclasses that walk JSON responses already parsed into nested maps and
 * lists, whose payload sits under a root "d" object. Key lookups through getMapEntry ignore case.
 * A missing key in a present map is treated as malformed data and raised as a RuntimeException
 * carrying the map's text.
 */
package com.company.office365.sharepoint.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SharePointApiDataParser {
    private static final String MSG_DATA_IS_INCORRECT = "Data \"%s\" is incorrect!";

    protected static void throwIncorrectDataException(String incorrectData) {
        throw new RuntimeException(String.format(MSG_DATA_IS_INCORRECT, incorrectData));
    }

    protected static void throwIncorrectDataException(String incorrectData, Throwable throwable) {
        throw new RuntimeException(String.format(MSG_DATA_IS_INCORRECT, incorrectData), throwable);
    }

    /**
     * A null map yields null without error. Otherwise the first entry, in the map's iteration
     * order, whose String key equals key ignoring case is returned; non-String keys never match.
     */
    protected static Map.Entry<?, ?> getMapEntry(Map<?, ?> map, String key) {
        Map.Entry<?, ?> entry = null;
        if (Objects.nonNull(map)) {
            entry = map.entrySet().stream()
                    .filter(e -> {
                        Object thisKey = e.getKey();
                        return thisKey instanceof String && ((String) thisKey).equalsIgnoreCase(key);
                    })
                    .findFirst().orElse(null);
            if (Objects.isNull(entry)) {
                throwIncorrectDataException(map.toString());
            }
        }
        return entry;
    }

    protected static Object getMapValue(Map<?, ?> map, String key) {
        Map.Entry<?, ?> mapEntry = getMapEntry(map, key);
        return Objects.nonNull(mapEntry) ? mapEntry.getValue() : null;
    }

    /**
     * The root "d" lookup here and the "results" lookup in getResultsList use plain get, so they
     * are case-sensitive and give null, not an exception, when absent.
     */
    public static Map<?, ?> getDMap(String info) {
        Map<?, ?> dMap = null;
        Map<?, ?> rootMap = JsonUtils.readJsonMap(info);
        if (Objects.nonNull(rootMap)) {
            dMap = (Map<?, ?>) rootMap.get("d");
        }
        return dMap;
    }

    public static List<?> getResultsList(String info) {
        List<?> resultsList = null;
        Map<?, ?> dMap = getDMap(info);
        if (Objects.nonNull(dMap)) {
            resultsList = (List<?>) dMap.get("results");
        }
        return resultsList;
    }

    public static Object getDeferredValue(Map<String, ?> map) {
        return getMapValue(map, "__deferred");
    }

    public static Object getUriValue(Map<String, ?> map) {
        return getMapValue(map, "uri");
    }
}
