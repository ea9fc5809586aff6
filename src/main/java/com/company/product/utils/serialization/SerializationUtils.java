package com.company.product.utils.serialization;

import com.google.gson.Gson;

/**
 * Shared serialization helpers.
 */
public final class SerializationUtils {

    // Gson is thread-safe, so one instance serves every caller.
    private static final Gson SHARED_GSON = new Gson();

    private SerializationUtils() {
    }

    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }
}
