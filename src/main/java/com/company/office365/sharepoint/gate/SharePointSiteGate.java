/*
 * Gate for SharePoint sites: it selects root and drive, expands drive, and resolves sites by id,
 * display name, sub-site web id or web URL. The id lookups pass the gate's current select and
 * expand sets to the abstract getSite. The other lookups fetch a site list with getSubSites or
 * getTopLevelSites and return the first exact match, or null.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface SharePointSiteGate extends ItemGate<SharePointSite>, SharePointDisplayNameItemGate<SharePointSite> {

    String FIELD_NAME_ROOT = "root";

    @Override
    default void initSelectFieldSet() {
        // The display-name gate's fields come first; drive is both selected here and expanded in
        // initExpandFieldSet.
        SharePointDisplayNameItemGate.super.initSelectFieldSet();

        addFieldToSelectFieldSet(FIELD_NAME_ROOT);
        addFieldToSelectFieldSet("drive");
    }

    @Override
    default void initExpandFieldSet() {
        SharePointDisplayNameItemGate.super.initExpandFieldSet();
        addFieldToExpandFieldSet("drive");
    }

    default Site getSite(String siteEid) {
        // The fields requested are whatever the select and expand sets hold at the moment of the
        // call.
        return getSite(siteEid, getSelectFieldSet(), getExpandFieldSet());
    }

    Site getSite(String eid, Set<String> selectFields, Set<String> expandFields);

    default Site getSiteIgnoringItemNotFoundError(String siteEid) {
        // Same request as getSite, but an item-not-found error is handled by
        // handleErrorIgnoringItemNotFound instead of reaching the caller.
        return handleErrorIgnoringItemNotFound(() -> getSite(siteEid, getSelectFieldSet(), getExpandFieldSet()));
    }

    List<SharePointSite> getSharePointSites(String siteId, Set<String> siteIdSet);

    List<Site> getSubSites(String parentSiteId);

    List<Site> getTopLevelSites();

    default Site getSiteByDisplayName(String parentSiteId, String displayName) {
        // A null parent id searches top-level sites, otherwise direct sub-sites; the comparison is
        // exact and case-sensitive, and a null displayName throws NullPointerException once any
        // site is checked.
        List<Site> sites = Objects.nonNull(parentSiteId) ? getSubSites(parentSiteId) : getTopLevelSites();
        return sites.stream()
                .filter(s -> displayName.equals(s.displayName))
                .findFirst()
                .orElse(null);
    }

    default Site getSubSiteByWebId(String parentSiteId, String subSiteWebId) {
        List<Site> sites = getSubSites(parentSiteId);
        // A sub-site whose sharepointIds is null throws NullPointerException when it is reached.
        return sites.stream()
                .filter(s -> subSiteWebId.equals(s.sharepointIds.webId))
                .findFirst()
                .orElse(null);
    }

    default Site getSiteByWebUrl(String siteWebUrl) {
        // Only top-level sites are searched, so a sub-site's web URL yields null; the URL must
        // match exactly, including case and any trailing slash.
        List<Site> sites = getTopLevelSites();
        return sites.stream()
                .filter(s -> siteWebUrl.equals(s.webUrl))
                .findFirst()
                .orElse(null);
    }
}
