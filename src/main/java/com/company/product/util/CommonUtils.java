package com.company.product.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * General-purpose helpers for null defaults, maps and polling.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return Objects.nonNull(value) ? value : defaultValue;
    }

    /**
     * The supplier is called only when the value is null.
     */
    public static <T> T valueOrDefault(T value, Supplier<? extends T> defaultValueSupplier) {
        return Objects.nonNull(value) ? value : defaultValueSupplier.get();
    }

    /**
     * Null counts as false.
     */
    public static boolean getPrimitiveBoolean(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * The entries of otherMap whose keys are not in map, in otherMap's order. A null map gives all
     * of otherMap and a null otherMap gives an empty map.
     */
    public static <K, V> Map<K, V> getMapByKeyDifference(Map<K, ?> map, Map<K, V> otherMap) {
        Map<K, V> result = new LinkedHashMap<>();
        if (Objects.nonNull(otherMap)) {
            otherMap.forEach((key, value) -> {
                if (Objects.isNull(map) || !map.containsKey(key)) {
                    result.put(key, value);
                }
            });
        }
        return result;
    }

    /**
     * Calls the supplier until it returns a non-null result, pausing sleepingInterval between the
     * calls, for at most maxInterval (both in timeUnit). Returns null when no call gave a result in
     * that time. Exceptions of the supplier propagate.
     */
    public static <T> T tryToGetNotNullResult(Supplier<T> supplier, TimeUnit timeUnit, int maxInterval, int sleepingInterval) {
        long deadline = System.nanoTime() + timeUnit.toNanos(maxInterval);
        T result = supplier.get();
        while (Objects.isNull(result) && System.nanoTime() - deadline < 0) {
            ThreadUtils.sleep(timeUnit.toMillis(sleepingInterval));
            result = supplier.get();
        }
        return result;
    }
}
