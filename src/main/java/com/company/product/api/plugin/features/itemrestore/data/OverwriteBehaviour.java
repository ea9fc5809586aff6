package com.company.product.api.plugin.features.itemrestore.data;

/**
 * What a recovery does with an item that already exists at the target.
 */
public enum OverwriteBehaviour {
    OVERWRITE,
    RENAME,
    SKIP
}
