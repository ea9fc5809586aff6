package com.company.core.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one logical step of a job: how many items were discovered (sized), processed and
 * saved, and when the step started and finished.
 */
public class DetailedInfo {

    private final String step;
    private final AtomicLong discoveredCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong savedCount = new AtomicLong();
    private volatile long startTime;
    private volatile long finishTime;

    public DetailedInfo(String step) {
        this.step = step;
    }

    public String getStep() {
        return step;
    }

    public AtomicLong getDiscoveredCount() {
        return discoveredCount;
    }

    public AtomicLong getProcessedCount() {
        return processedCount;
    }

    public AtomicLong getSavedCount() {
        return savedCount;
    }

    public void started() {
        startTime = System.currentTimeMillis();
    }

    public void finished() {
        finishTime = System.currentTimeMillis();
    }
}
