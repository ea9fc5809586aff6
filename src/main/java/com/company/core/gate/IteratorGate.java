package com.company.core.gate;

import java.util.List;

/**
 * A cursor over the pages of a paged request: {@link #next()} loads the page at {@link #getUrl()}
 * and moves the URL on to the page's next link; {@link #getValue()} is the page loaded last.
 */
public interface IteratorGate<D> {

    List<D> getValue();

    boolean hasNext();

    /**
     * Loads the next page and returns its items.
     */
    List<D> next();

    /**
     * The URL of the page that {@link #next()} loads.
     */
    String getUrl();

    void setUrl(String url);

    /**
     * The link to the page after the one loaded last; null on the last page.
     */
    String getNextLink();
}
