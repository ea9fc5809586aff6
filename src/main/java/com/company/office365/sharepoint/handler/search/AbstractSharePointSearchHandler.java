/*
 * Collects search results for a SharePoint recovery point by running one search per string filter
 * and merging the results up to a limit. Callers call init first, which stores the session
 * factory, the point row, the filters and the limit. doHandle then walks the filters in order and
 * calls a per-filter hook that subclasses override, either with the whole filter or with just its
 * pattern.
 */
package com.company.office365.sharepoint.handler.search;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class AbstractSharePointSearchHandler<T> extends AbstractHandler<List<T>, SharePointSessionFactory<?, ?>>
        implements SharePointHandler<List<T>> {

    protected PointRow pointRow;
    protected List<StringFilter> messagesList;
    protected int limit;

    public void init(SharePointSessionFactory<?, ?> sessionFactory, List<StringFilter> messagesList, int limit) {
        super.init(sessionFactory);
        // Stored once here so every later search in this handler queries the same point row.
        pointRow = getPointRow();

        this.messagesList = messagesList;
        this.limit = limit;
    }

    @Override
    protected List<T> doHandle() {
        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        List<T> rows = new ArrayList<>();

        for (StringFilter stringFilter : messagesList) {
            List<T> stringFilterRows = searchByStringFilter(sessionFactory, stringFilter);
            // A null batch is skipped and the next filter is still searched.
            if (!Objects.nonNull(stringFilterRows))
                continue;
            rows.addAll(stringFilterRows);
            // The limit is checked only after a whole batch is added, so the result can exceed it:
            // with limit 10, batches of 7 and 5 return 12 rows.
            if (rows.size() >= limit)
                break;
        }
        return rows;
    }

    protected List<T> searchByStringFilter(SharePointSessionFactory<?, ?> sessionFactory, StringFilter stringFilter) {
        return searchByStringFilterPattern(sessionFactory, stringFilter.getPattern());
    }

    /**
     * The base hook returns null, so a subclass that overrides neither hook gets an empty list.
     */
    protected List<T> searchByStringFilterPattern(SharePointSessionFactory<?, ?> sessionFactory, String pattern) {
        return null;
    }
}
