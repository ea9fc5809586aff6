package com.company.product.row;

import com.company.core.data.SessionFactory;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A row that keeps its column values in an array sized by the subclass, one slot per column.
 * Two rows are equal when they are of the same class and hold equal values.
 */
public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = -3016583734917020527L;

    /**
     * Ids are the current time in milliseconds times this factor plus a counter, so up to this
     * many ids per millisecond stay in time order.
     */
    private static final long IDS_PER_MILLISECOND = 1000L;
    /** Fixed width of the numeric part, the digits of Long.MAX_VALUE, so ids compare as strings. */
    private static final String ID_NUMBER_FORMAT = "%019d";
    private static final AtomicLong LAST_ID_NUMBER = new AtomicLong();

    private final Object[] values;

    protected AbstractRow(Object[] values) {
        this.values = values;
    }

    @Override
    public Object getGenericColumnValue(int index) {
        return values[index];
    }

    @Override
    public Object getGenericColumnValue(IndexDefinition indexDefinition) {
        int index = getCommonIndex(indexDefinition);
        return index >= 0 ? values[index] : null;
    }

    @Override
    public String getStringColumnValue(IndexDefinition indexDefinition) {
        String value = Objects.toString(getGenericColumnValue(indexDefinition), null);
        return StringUtils.isEmpty(value) ? null : value;
    }

    @Override
    public void setColumnValue(int index, Object value) {
        values[index] = value;
    }

    /**
     * Fails with ArrayIndexOutOfBoundsException when the row has no column with this common index.
     */
    @Override
    public void setColumnValue(IndexDefinition indexDefinition, Object value) {
        values[getCommonIndex(indexDefinition)] = value;
    }

    @Override
    public boolean hasValue(int index) {
        return Objects.nonNull(values[index]);
    }

    /**
     * The id is a zero-padded number taken from a clock-based counter that never goes back,
     * followed by the row's id suffix.
     */
    @Override
    public void generateId(SessionFactory<?, ?> sessionFactory) {
        setColumnValue(IndexDefinition.INTERNAL_ID, String.format(Locale.ROOT, ID_NUMBER_FORMAT, nextIdNumber()) + getIdSuffix());
    }

    private static long nextIdNumber() {
        long fromClock = System.currentTimeMillis() * IDS_PER_MILLISECOND;
        return LAST_ID_NUMBER.updateAndGet(last -> Math.max(last + 1, fromClock));
    }

    // The position of the column with this common index, or -1 when there is none.
    private int getCommonIndex(IndexDefinition indexDefinition) {
        IndexDefinition[] commonIndexes = getCommonIndexes();
        for (int i = 0; i < commonIndexes.length; i++) {
            if (commonIndexes[i] == indexDefinition) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (Objects.isNull(o) || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.deepEquals(values, ((AbstractRow) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }
}
