package com.company.product.util;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

class CommonUtilsTest {

    @Test
    void getMapByKeyDifferenceGivesEntriesMissingFromFirstMap() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("Title", "t");
        Map<String, Object> full = new LinkedHashMap<>();
        full.put("Title", "t2");
        full.put("B", 2);
        full.put("A", 1);

        Map<String, Object> difference = CommonUtils.getMapByKeyDifference(saved, full);

        assertEquals(List.of("B", "A"), List.copyOf(difference.keySet()));
        assertEquals(1, difference.get("A"));
        assertEquals(full, CommonUtils.getMapByKeyDifference(null, full));
        assertEquals(Map.of(), CommonUtils.getMapByKeyDifference(saved, null));
    }

    @Test
    void valueOrDefaultCallsSupplierOnlyForNull() {
        assertEquals("v", CommonUtils.valueOrDefault("v", () -> fail("supplier called")));
        assertEquals("d", CommonUtils.valueOrDefault((String) null, () -> "d"));
    }

    @Test
    void tryToGetNotNullResultPollsUntilResult() {
        AtomicInteger calls = new AtomicInteger();
        String result = CommonUtils.tryToGetNotNullResult(() -> calls.incrementAndGet() < 3 ? null : "done",
                TimeUnit.MILLISECONDS, 5000, 1);
        assertEquals("done", result);
        assertEquals(3, calls.get());
    }

    @Test
    void tryToGetNotNullResultGivesNullAfterMaxInterval() {
        assertNull(CommonUtils.tryToGetNotNullResult(() -> null, TimeUnit.MILLISECONDS, 30, 5));
    }
}
