package com.company.product.util;

import java.util.Locale;
import java.util.Objects;

/**
 * Formatting of values for log messages.
 */
public final class ConverterUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final int SIZE_UNIT_STEP = 1024;

    private ConverterUtils() {
    }

    /**
     * A byte count in the largest binary unit that keeps it at least 1, e.g. 512 gives "512 B"
     * and 1536 gives "1.5 KB". Null is formatted as 0.
     */
    public static String formatSize(Long size) {
        long bytes = Objects.nonNull(size) ? size : 0L;
        if (Math.abs(bytes) < SIZE_UNIT_STEP) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= SIZE_UNIT_STEP && unit < SIZE_UNITS.length - 1) {
            value /= SIZE_UNIT_STEP;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, SIZE_UNITS[unit]);
    }
}
