/*
 * Searches SharePoint lists of one site through the list DAO, once per filter pattern. A
 * prototype-scoped bean that keeps per-search state, so init must run before handling.
 */
package com.company.office365.sharepoint.handler.search;

import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListSearchHandler extends AbstractSharePointSearchHandler<SharePointListRow> {

    private String externalSiteId;

    /**
     * Unlike the document library handler, the site id comes before the filter list here.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory, String externalSiteId,
            List<StringFilter> messagesList, int limit) {
        super.init(sessionFactory, messagesList, limit);
        this.externalSiteId = externalSiteId;
    }

    /**
     * Uses the point row saved by the base init, so the DAO search is limited to that point and
     * the given external site.
     */
    @Override
    protected List<SharePointListRow> searchByStringFilterPattern(SharePointSessionFactory<?, ?> sessionFactory,
            String pattern) {
        return getSessionFactory().getDaoFactory().getSharePointListDao()
                .search(pointRow, externalSiteId, pattern);
    }
}
