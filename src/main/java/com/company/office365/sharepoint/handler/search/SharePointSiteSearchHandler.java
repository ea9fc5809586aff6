/*
 * Finds sites whose records match one search pattern and keeps only the main site and the sites
 * below it at any depth. The main site and its sub-site tree are loaded once per pattern, and only
 * when the search returns something. Sub-sites are returned as the pathable rows from that tree,
 * so each one carries its path. A matched site is kept when it is the main site, a direct child of
 * it, or its parent chain within the tree reaches the main site.
 */
package com.company.office365.sharepoint.handler.search;

import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointSiteSearchHandler extends AbstractSharePointSearchHandler<SharePointPathableSiteRow> {

    /**
     * Internal id of the main site whose tree bounds the results; set by init.
     */
    private String siteId;

    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     String siteId,
                     List<StringFilter> messagesList,
                     int limit) {
        super.init(sessionFactory, messagesList, limit);
        this.siteId = siteId;
    }

    /**
     * When the search finds no sites, the main site and its tree are never loaded, and the result
     * is empty.
     */
    @Override
    protected List<SharePointPathableSiteRow> searchByStringFilterPattern(SharePointSessionFactory<?, ?> sessionFactory,
                                                                          String pattern) {
        List<SharePointPathableSiteRow> resultSites = new ArrayList<>();
        List<SharePointSiteRow> foundSites =
                getSessionFactory().getDaoFactory().getSharePointSiteDao().search(pointRow, pattern);
        if (foundSites.size() > 0) {
            SharePointSiteRow mainSiteRow =
                    getSessionFactory().getDaoFactory().getSharePointSiteDao().get(siteId);
            String mainSiteExternalId = mainSiteRow.getExternalId();
            List<SharePointPathableSiteRow> allSites = obtainAllLevelSubSites(pointRow, mainSiteRow);
            foundSites.forEach(site -> processFoundSite(mainSiteExternalId, resultSites, allSites, site));
        }
        return resultSites;
    }

    /**
     * A site with no parent, or one outside the main site's tree, adds nothing. The main site
     * itself is wrapped without a path, because it is not part of its own sub-site tree.
     */
    private void processFoundSite(String mainSiteExternalId, List<SharePointPathableSiteRow> resultSites,
                                  List<SharePointPathableSiteRow> allSites,
                                  SharePointSiteRow site) {
        String externalId = site.getExternalId();
        String externalParentId = site.getExternalParentId();
        if (mainSiteExternalId.equals(externalId)) {
            resultSites.add(new SharePointPathableSiteRow(site));
        } else if (mainSiteExternalId.equals(externalParentId)) {
            SharePointPathableSiteRow sharePointPathableSiteRow =
                    allSites.stream()
                            .filter(s -> s.getSharePointSiteRow().getExternalId().equals(externalId))
                            .findAny()
                            .orElse(null);
            if (nonNull(sharePointPathableSiteRow)) {
                resultSites.add(sharePointPathableSiteRow);
            }
        } else if (nonNull(externalParentId)) {
            // Walk up the parent chain to check whether the site lies below the main site
            while (true) {
                String finalExternalParentId = externalParentId;
                SharePointPathableSiteRow parentSite =
                        allSites.stream()
                                .filter(r -> r.getSharePointSiteRow().getExternalId().equals(finalExternalParentId))
                                .findAny()
                                .orElse(null);
                if (isNull(parentSite)) {
                    break;
                } else {
                    externalParentId = parentSite.getSharePointSiteRow().getExternalParentId();
                    if (isNull(externalParentId)) {
                        break;
                    } else if (mainSiteExternalId.equals(externalParentId)) {
                        SharePointPathableSiteRow sharePointPathableSiteRow =
                                allSites.stream()
                                        .filter(s -> s.getSharePointSiteRow().getExternalId().equals(externalId))
                                        .findAny()
                                        .orElse(null);
                        if (nonNull(sharePointPathableSiteRow)) {
                            resultSites.add(sharePointPathableSiteRow);
                        }
                    }
                }
            }
        }
    }

}
