package com.company.product.util;

import java.util.Objects;

/**
 * Helpers for boxed longs.
 */
public final class LongUtils {

    private LongUtils() {
    }

    /**
     * The sum of two values where null counts as 0; the result is never null.
     */
    public static Long longSum(Long first, Long second) {
        return (Objects.nonNull(first) ? first : 0L) + (Objects.nonNull(second) ? second : 0L);
    }
}
