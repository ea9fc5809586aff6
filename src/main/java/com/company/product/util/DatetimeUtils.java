package com.company.product.util;

/**
 * Date and time helpers.
 */
public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * The current time in milliseconds since the epoch.
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
