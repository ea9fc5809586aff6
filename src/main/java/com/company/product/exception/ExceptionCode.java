package com.company.product.exception;

/**
 * The kind of a {@link CommonException}, for callers that react to some failures differently
 * (retry on throttling, fall back when an item or a list template is missing).
 */
public enum ExceptionCode {
    DEFAULT,
    ITEM_NOT_FOUND,
    RESOURCE_NOT_FOUND,
    INVALID_LIST_TEMPLATE,
    THROTTLING
}
