package com.company.product.dao.data;

/**
 * A filter value that a row's column must differ from, used in a filter row in place of a plain
 * value: the column matches the rows whose value is not the given one.
 */
public class Condition {

    private final Object value;

    private Condition(Object value) {
        this.value = value;
    }

    public static Condition create(Object value) {
        return new Condition(value);
    }

    public Object getValue() {
        return value;
    }
}
