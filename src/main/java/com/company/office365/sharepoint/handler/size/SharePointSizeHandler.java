/*
 * Computes the total size of a set of sites, and a size for each site that includes its sub-sites.
 * It loads the sites under a top-level site. For each active site it runs a list size handler and
 * a site drive size handler as children and adds the two results; inactive sites get size 0. The
 * returned total sums each site's own size before sub-site sizes are rolled up into their parents,
 * so nothing is counted twice. After doHandle, getSiteSizes holds the rolled-up size for each site
 * id and getListSizes the size for each list id.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.ApplicationContextProvider;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.util.ConverterUtils;
import com.company.product.util.LongUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSizeHandler extends AbstractSharePointHandler<Long> {


    private String topLevelSiteId;
    private Set<String> siteIdSet;
    /**
     * Null until doHandle has run.
     */
    private Map<String, Long> siteSizes;

    /**
     * Shared with every list size handler created in doHandle, so it collects list sizes across
     * all sites.
     */
    private Map<String, Long> listSizes = new HashMap<>();


    public void init(SharePointSessionFactory<?, ?> sessionFactory, String topLevelSiteId, Set<String> siteIdSet) {
        super.init(sessionFactory);
        this.topLevelSiteId = topLevelSiteId;
        this.siteIdSet = siteIdSet;
    }

    @Override
    protected Long doHandle() {
        // The site id set is passed through to the gate, which decides which sites are returned.
        List<SharePointSite> sharePointSites = getSessionFactory().getGateFactory().getSharePointSiteGate().getSharePointSites(topLevelSiteId, siteIdSet);
        for (SharePointSite site : sharePointSites) {
            long size = 0L;
            if (site.isActive()) {
                SharePointListSizeHandler sharePointListSizeHandler = ApplicationContextProvider.getBean(SharePointListSizeHandler.class);
                sharePointListSizeHandler.init(getSessionFactory(), site, listSizes);
                Long listSize = handleChild(sharePointListSizeHandler);

                SharePointSiteDriveSizeHandler sharePointSiteDriveSizeHandler = ApplicationContextProvider.getBean(SharePointSiteDriveSizeHandler.class);
                sharePointSiteDriveSizeHandler.init(getSessionFactory(), site);
                Long driveSize = handleChild(sharePointSiteDriveSizeHandler);

                size = LongUtils.longSum(listSize, driveSize);
                getSessionFactory().info("Site \"{}\" (site id =  \"{}\") has size {}", site.getDisplayName(), site.id, ConverterUtils.formatSize(size));
                getSessionFactory().getDetailedSites().getDiscoveredCount().incrementAndGet();
            }
            // Set for every site, active or not, so the sums below never unbox a null size.
            site.setSize(size);
        }
        // Taken before the roll-up; for example, parent A with its own size 10 and child B with
        // its own size 5 gives 15, and afterwards A holds 15 and B holds 5.
        Long commonSiteSize = sharePointSites.stream().mapToLong(SharePointSite::getSize).sum();
        considerSubSiteSizes(sharePointSites);
        // Collectors.toMap throws IllegalStateException if two sites share an id.
        siteSizes = sharePointSites.stream().collect(Collectors.toMap(s -> s.id, SharePointSite::getSize));
        return commonSiteSize;
    }

    // Adds the sizes of sub-sites to their parents, starting from the sites that have no children
    private void considerSubSiteSizes(List<SharePointSite> sharePointSites)  {
        // Works on a copy, so sites can be removed round by round while the caller's list stays
        // whole.
        List<SharePointSite> processingSharePointSites = new ArrayList<>(sharePointSites);
        while (!processingSharePointSites.isEmpty()) {
            // A site is a leaf in this round when no remaining site names it as parent; for a
            // chain where C is under B and B is under A, round one takes C and adds it to B, then
            // round two takes B, now holding B plus C, and adds it to A.
            List<SharePointSite> withoutChildSites = processingSharePointSites.stream().filter(site -> {
                String id = site.id;
                return processingSharePointSites.stream().noneMatch(processingSite -> id.equals(processingSite.getParentId()));
            }).collect(Collectors.toList());
            if (withoutChildSites.isEmpty()) {
                // every remaining site has a child among them, so the parent references are cyclic
                break;
            }
            withoutChildSites.forEach(withoutChildSite -> {
                String parentId = withoutChildSite.getParentId();
                Long childSiteSize = withoutChildSite.getSize();
                if (Objects.nonNull(childSiteSize)) {
                    // A parent that is not among the remaining sites, such as the top of the set
                    // or a site that was not loaded, receives nothing.
                    SharePointSite sharePointSite = processingSharePointSites.stream().filter(site -> site.id.equals(parentId)).findFirst().orElse(null);
                    if (Objects.nonNull(sharePointSite)) {
                        long siteSize = sharePointSite.getSize() + childSiteSize;
                        sharePointSite.setSize(siteSize);
                        String id = sharePointSite.id;
                        // The copy holds the same site objects, so when ids are unique this finds
                        // the parent itself and writes the same size again.
                        SharePointSite sourceSharePointSite = sharePointSites.stream().filter(site -> site.id.equals(id)).findFirst().orElse(null);
                        if (Objects.nonNull(sourceSharePointSite)) {
                            sourceSharePointSite.setSize(siteSize);
                        }
                    }
                }
            });
            // Removing this round's leaves turns their parents into leaves for the next round.
            processingSharePointSites.removeIf(site -> withoutChildSites.stream().anyMatch(withoutChildSite -> site.id.equals(withoutChildSite.id)));
        }
    }

    public Map<String, Long> getSiteSizes() {
        return siteSizes;
    }

    public Map<String, Long> getListSizes() {
        return listSizes;
    }
}
