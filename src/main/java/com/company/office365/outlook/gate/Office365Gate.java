package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;

/**
 * A Microsoft Graph gate over items of type T: reads, creates and updates one item, or pages
 * through a collection.
 */
public interface Office365Gate<T> {

    /**
     * GET of the request's URI.
     */
    T get(GateCriteria criteria);

    /**
     * POST of the request's body; the created item as the service answers it.
     */
    T create(GateCriteria criteria);

    /**
     * PATCH of the request's body; the updated item as the service answers it.
     */
    T update(GateCriteria criteria);

    /**
     * A cursor over the pages of the collection at the request's URI. Nothing is sent until the
     * first {@link IteratorGate#next()}.
     */
    IteratorGate<T> bind(GateCriteria criteria);
}
