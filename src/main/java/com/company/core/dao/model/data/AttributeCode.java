package com.company.core.dao.model.data;

/**
 * What a point attribute counts. The plain codes count what the run saved, the FULL codes what the
 * point holds with its parent points.
 */
public enum AttributeCode {
    SITE_COUNT,
    SITE_COUNT_FULL,
    DRIVE_COUNT,
    DRIVE_COUNT_FULL,
    LIST_COUNT,
    LIST_COUNT_FULL,
    LIST_ITEM_COUNT,
    LIST_ITEM_COUNT_FULL,
    FOLDER_COUNT,
    FOLDER_COUNT_FULL,
    FILE_COUNT,
    FILE_COUNT_FULL
}
