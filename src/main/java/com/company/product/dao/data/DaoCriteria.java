package com.company.product.dao.data;

import com.company.product.data.Ordering;

/**
 * How a DAO query selects and shapes its rows, by column name: the filter columns (unset: every
 * non-null column of the filter row), the selected, counted, maximised, grouped and ordered
 * columns (order unset: the primary key), the columns an update writes, and the paging (a limit
 * of 0 reads every row). The builder is itself a criteria, so a query can take it while the caller
 * moves its offset from page to page.
 */
public class DaoCriteria {

    protected long offset;
    protected long limit;
    protected Ordering order = Ordering.ASC;
    protected String[] orderColumns;
    protected String[] countColumns;
    protected String[] filterColumns;
    protected String[] groupColumns;
    protected String[] maxColumns;
    protected String[] outColumns;
    protected String[] modifyColumns;

    protected DaoCriteria() {
    }

    protected DaoCriteria(DaoCriteria other) {
        offset = other.offset;
        limit = other.limit;
        order = other.order;
        orderColumns = other.orderColumns;
        countColumns = other.countColumns;
        filterColumns = other.filterColumns;
        groupColumns = other.groupColumns;
        maxColumns = other.maxColumns;
        outColumns = other.outColumns;
        modifyColumns = other.modifyColumns;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    public Ordering getOrder() {
        return order;
    }

    public String[] getOrderColumns() {
        return orderColumns;
    }

    public String[] getCountColumns() {
        return countColumns;
    }

    public String[] getFilterColumns() {
        return filterColumns;
    }

    public String[] getGroupColumns() {
        return groupColumns;
    }

    public String[] getMaxColumns() {
        return maxColumns;
    }

    public String[] getOutColumns() {
        return outColumns;
    }

    public String[] getModifyColumns() {
        return modifyColumns;
    }

    public static class Builder extends DaoCriteria {

        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLimit(long limit) {
            this.limit = limit;
            return this;
        }

        public Builder setOrder(Ordering order) {
            this.order = order;
            return this;
        }

        public Builder setOrderColumns(String[] orderColumns) {
            this.orderColumns = orderColumns;
            return this;
        }

        public Builder setCountColumns(String[] countColumns) {
            this.countColumns = countColumns;
            return this;
        }

        public Builder setFilterColumns(String[] filterColumns) {
            this.filterColumns = filterColumns;
            return this;
        }

        public Builder setGroupColumns(String[] groupColumns) {
            this.groupColumns = groupColumns;
            return this;
        }

        public Builder setMaxColumns(String[] maxColumns) {
            this.maxColumns = maxColumns;
            return this;
        }

        public Builder setOutColumns(String[] outColumns) {
            this.outColumns = outColumns;
            return this;
        }

        public Builder setModifyColumns(String[] modifyColumns) {
            this.modifyColumns = modifyColumns;
            return this;
        }

        /**
         * A criteria that keeps the current settings; later changes to the builder do not reach
         * it.
         */
        public DaoCriteria build() {
            return new DaoCriteria(this);
        }
    }
}
