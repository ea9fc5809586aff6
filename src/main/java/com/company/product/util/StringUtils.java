package com.company.product.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * String helpers, including the path rules used for item ids and paths: segments are separated by
 * "/", a path may start with "/", and joining never doubles the separator where two parts meet.
 */
public final class StringUtils {

    private static final String PATH_SEPARATOR = "/";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String MASK = "******";
    private static final String[] EMPTY_PATH = new String[0];

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return Objects.isNull(value) || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Null-safe lower case, independent of the default locale.
     */
    public static String lowerCase(String value) {
        return Objects.nonNull(value) ? value.toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Null becomes the default value, and a longer value is cut to maxLength characters.
     */
    public static String correctValue(String value, String defaultValue, int maxLength) {
        String result = Objects.nonNull(value) ? value : defaultValue;
        return Objects.nonNull(result) && result.length() > maxLength ? result.substring(0, maxLength) : result;
    }

    /**
     * Drops the surrounding whitespace; null stays null.
     */
    public static String correctSpace(String value) {
        return Objects.nonNull(value) ? value.strip() : null;
    }

    /**
     * URL-encodes the value (UTF-8) with spaces as "%20", fit for a URL path.
     */
    public static String encode(String value) {
        return encode(value, false);
    }

    /**
     * URL-encodes the value (UTF-8). Spaces become "+" when spaceAsPlus is set, "%20" otherwise.
     */
    public static String encode(String value, boolean spaceAsPlus) {
        if (Objects.isNull(value)) {
            return null;
        }
        String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8);
        // A literal "+" is encoded as "%2B", so every "+" left stands for a space.
        return spaceAsPlus ? encoded : encoded.replace("+", "%20");
    }

    /**
     * The value without its trailing digits, e.g. "Column12" gives "Column".
     */
    public static String getDataWithoutFinalDigits(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) >= '0' && value.charAt(end - 1) <= '9') {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * The value under the key, or null when the map is null.
     */
    public static Object getValue(Map<String, ?> map, String key) {
        return Objects.nonNull(map) ? map.get(key) : null;
    }

    /**
     * Joins the parts with "/". Null parts are skipped; where one part ends with "/" and the next
     * starts with one, a single separator is kept, and no separator is added where either side
     * already has it. An empty part still counts, so a leading "" makes the result start with
     * "/", as String.join does.
     */
    public static String joinPath(String... pathItems) {
        return joinPath(Arrays.asList(pathItems));
    }

    public static String joinPath(List<String> pathItems) {
        StringBuilder result = null;
        for (String item : pathItems) {
            if (Objects.isNull(item)) {
                continue;
            }
            if (Objects.isNull(result)) {
                result = new StringBuilder(item);
                continue;
            }
            boolean endsWithSeparator = result.length() > 0 && result.charAt(result.length() - 1) == '/';
            boolean startsWithSeparator = item.startsWith(PATH_SEPARATOR);
            if (endsWithSeparator && startsWithSeparator) {
                result.append(item, 1, item.length());
            } else if (endsWithSeparator || startsWithSeparator) {
                result.append(item);
            } else {
                result.append(PATH_SEPARATOR).append(item);
            }
        }
        return Objects.nonNull(result) ? result.toString() : "";
    }

    /**
     * Like joinPath for two parts, but an empty or null first part gives the second part as it
     * is. The second part may or may not start with "/".
     */
    public static String joinPathWithProbablyStartingSlash(String path, String subPath) {
        return isEmpty(path) ? subPath : joinPath(path, subPath);
    }

    /**
     * The segments of the path. Separators at the start and at the end are ignored, so "/a/b/"
     * gives a and b; an empty segment between two separators is kept. A null or empty path, or
     * one made of separators only, has no segments.
     */
    public static String[] splitPath(String path) {
        if (isEmpty(path)) {
            return EMPTY_PATH;
        }
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return start < end ? path.substring(start, end).split(PATH_SEPARATOR, -1) : EMPTY_PATH;
    }

    /**
     * The non-empty segments of the path.
     */
    public static String[] splitNotEmptyPath(String path) {
        return Arrays.stream(splitPath(path)).filter(StringUtils::notEmpty).toArray(String[]::new);
    }

    /**
     * The path without one leading "/"; null stays null.
     */
    public static String removeSlashPrefix(String path) {
        return Objects.nonNull(path) && path.startsWith(PATH_SEPARATOR) ? path.substring(1) : path;
    }

    /**
     * Removes a leading and a trailing double quote, each where present: "\"abc\"" gives abc.
     */
    public static String removeDoubleQuotePrefixAndSuffix(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String result = value.startsWith(DOUBLE_QUOTE) ? value.substring(1) : value;
        return result.endsWith(DOUBLE_QUOTE) ? result.substring(0, result.length() - 1) : result;
    }

    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String wrapRoundBrackets(String value) {
        return wrap("(", value, ")");
    }

    /**
     * Hides a secret in log messages; an empty or null value is shown as it is.
     */
    public static String mask(String value) {
        return isEmpty(value) ? value : MASK;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The elements as strings, in list order without duplicates; null gives null.
     */
    public static Set<String> listToStringSet(List<?> list) {
        if (Objects.isNull(list)) {
            return null;
        }
        Set<String> result = new LinkedHashSet<>();
        list.forEach(element -> result.add(Objects.nonNull(element) ? String.valueOf(element) : null));
        return result;
    }

    /**
     * The map with its keys turned into strings and its values kept; null gives null.
     */
    public static Map<String, Object> mapToKeyStringMap(Map<?, ?> map) {
        if (Objects.isNull(map)) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(Objects.nonNull(key) ? String.valueOf(key) : null, value));
        return result;
    }

    /**
     * The map with its keys and values turned into strings (null values stay null); null gives
     * null.
     */
    public static Map<String, String> mapToStringMap(Map<?, ?> map) {
        if (Objects.isNull(map)) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(Objects.nonNull(key) ? String.valueOf(key) : null,
                Objects.nonNull(value) ? String.valueOf(value) : null));
        return result;
    }
}
