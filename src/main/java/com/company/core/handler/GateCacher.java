package com.company.core.handler;

import com.company.core.gate.CacheableGate;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the gates whose caches a job step fills, so that the step clears them when it ends.
 */
public class GateCacher {

    private final Set<CacheableGate> cacheableGates = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addToCacheableGateSet(CacheableGate cacheableGate) {
        cacheableGates.add(cacheableGate);
    }

    public void clearGateCache() {
        cacheableGates.forEach(CacheableGate::clearDataCache);
        cacheableGates.clear();
    }
}
