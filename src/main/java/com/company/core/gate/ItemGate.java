package com.company.core.gate;

import com.company.core.data.SessionFactory;

import java.util.List;

/**
 * Reads items page by page: the first page for the given ids, then the next pages of the same
 * request on the same thread, until a null page.
 */
public interface ItemGate<T> {

    void setSessionFactory(SessionFactory<?, ?> sessionFactory);

    List<T> getFirstItemPart(boolean gettingSize, String... dataIds);

    default List<T> getFirstItemPart(String... dataIds) {
        return getFirstItemPart(false, dataIds);
    }

    List<T> getNextItemPart();

    /**
     * Forgets the paging state of the calling thread.
     */
    default void removeThreadLocalData() {
    }
}
