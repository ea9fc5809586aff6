package com.company.core.dao.model.data;

/**
 * How a point was made: a full point holds every object itself, an incremental point only what
 * changed since its parent point.
 */
public enum BackupType {
    FULL,
    INCREMENTAL
}
