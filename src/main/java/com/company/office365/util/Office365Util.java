package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.microsoft.graph.models.extensions.FieldValueSet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Requests to Microsoft Graph, the query parameters of their URLs, the field values of list items,
 * and the names given to recovered items.
 */
public final class Office365Util {

    private static final String GRAPH_URL_KEY = "office365.graph.url";

    private static final String RECOVERED_NAME_FORMAT = "%s (recovered %s)";
    private static final DateTimeFormatter RECOVERED_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");

    private static final Gson GSON = new Gson();

    private Office365Util() {
    }

    /**
     * A request to the given path under the Microsoft Graph v1.0 root, e.g. "sites/{id}/lists".
     */
    public static GateCriteria createCriteriaV1(String path) {
        return GateCriteria.create(String.join("/", ApplicationContextProvider.getRequiredProperty(GRAPH_URL_KEY), path));
    }

    /**
     * The field values of a Graph list item as a FieldValueSet, null for null. The values are Gson
     * elements; any other value is turned into one.
     */
    public static FieldValueSet createFieldValueSet(Map<String, ?> fields) {
        if (Objects.isNull(fields)) {
            return null;
        }
        FieldValueSet fieldValueSet = new FieldValueSet();
        fields.forEach((name, value) -> fieldValueSet.additionalDataManager()
                .put(name, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value)));
        return fieldValueSet;
    }

    /**
     * The name with the recovered mark and the current time, e.g. "Report (recovered 2024-05-01
     * 10-20-30)".
     */
    public static String rename(String name) {
        return String.format(RECOVERED_NAME_FORMAT, name, LocalDateTime.now().format(RECOVERED_DATE_FORMATTER));
    }

    /**
     * The decoded value of the first query parameter of the URL with the given (decoded) name, null
     * when there is none.
     */
    public static String getUrlParamValue(String url, String name) {
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            for (String param : url.substring(queryStart + 1).split("&")) {
                int valueStart = param.indexOf('=');
                if (name.equals(decode(valueStart >= 0 ? param.substring(0, valueStart) : param))) {
                    return valueStart >= 0 ? decode(param.substring(valueStart + 1)) : "";
                }
            }
        }
        return null;
    }

    /**
     * The URL with its "$top" query parameter set to the limit.
     */
    public static String modifyUrlTopLimit(String url, Integer limit) {
        return setUrlParamValue(url, "$top", String.valueOf(limit));
    }

    /**
     * The URL with the query parameter of the given name set to the value: the first such
     * parameter takes the value and the others are dropped; without one it is appended.
     */
    public static String setUrlParamValue(String url, String name, String value) {
        return replaceQueryParam(url, name, name + "=" + RestUtil.encodeQueryComponent(value));
    }

    /**
     * The URL without the query parameters of the given name.
     */
    public static String removeQueryParamFromUrl(String url, String name) {
        return replaceQueryParam(url, name, null);
    }

    private static String replaceQueryParam(String url, String name, String replacement) {
        int queryStart = url.indexOf('?');
        String base = queryStart >= 0 ? url.substring(0, queryStart) : url;
        List<String> params = new ArrayList<>();
        boolean replaced = false;
        if (queryStart >= 0) {
            for (String param : url.substring(queryStart + 1).split("&")) {
                int valueStart = param.indexOf('=');
                if (param.isEmpty()) {
                    continue;
                }
                if (!name.equals(decode(valueStart >= 0 ? param.substring(0, valueStart) : param))) {
                    params.add(param);
                } else if (!replaced && Objects.nonNull(replacement)) {
                    params.add(replacement);
                    replaced = true;
                }
            }
        }
        if (!replaced && Objects.nonNull(replacement)) {
            params.add(replacement);
        }
        return params.isEmpty() ? base : base + "?" + String.join("&", params);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
