package com.company.core.data;

import java.util.Arrays;
import java.util.Objects;

/**
 * A dotted build version such as "11.2.1.101300", compared part by part as numbers. Missing parts
 * count as 0, so "11.2" equals "11.2.0.0"; a null or empty text is version 0.
 */
public class Version implements Comparable<Version> {

    private final long[] parts;

    private Version(long[] parts) {
        this.parts = parts;
    }

    public static Version parse(String text) {
        if (Objects.isNull(text) || text.trim().isEmpty()) {
            return new Version(new long[0]);
        }
        return new Version(Arrays.stream(text.trim().split("\\.")).mapToLong(Long::parseLong).toArray());
    }

    public boolean greaterThen(String other) {
        return compareTo(parse(other)) > 0;
    }

    public boolean lessThen(String other) {
        return compareTo(parse(other)) < 0;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = Long.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
