package com.company.product.data;

/**
 * Sort direction of a DAO query.
 */
public enum Ordering {
    ASC,
    DESC
}
