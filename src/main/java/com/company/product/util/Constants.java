/*
 * Holds a numeric constant as a static field; the private constructor keeps the class from being
 * instantiated.
 */
package com.company.product.util;

/**
 * Shared numeric constants.
 */
public final class Constants {

    public static final int MILLIS_IN_SECOND = 1000;

    private Constants() {
    }
}
