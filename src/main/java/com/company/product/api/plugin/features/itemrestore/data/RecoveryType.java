package com.company.product.api.plugin.features.itemrestore.data;

/**
 * Where recovered items go: back to their original location, to another location (the target of
 * the request), or exported to files.
 */
public enum RecoveryType {
    ORIGINAL,
    CUSTOM,
    EXPORT
}
