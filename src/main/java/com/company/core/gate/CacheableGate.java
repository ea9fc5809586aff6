package com.company.core.gate;

/**
 * A gate that caches what it read; the cache lives until the job step that registered the gate
 * clears it.
 */
public interface CacheableGate {

    void clearDataCache();
}
