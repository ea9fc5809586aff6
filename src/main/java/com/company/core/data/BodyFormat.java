package com.company.core.data;

/**
 * How the body of a gate request is written: OBJECT is serialised to JSON.
 */
public enum BodyFormat {
    OBJECT
}
