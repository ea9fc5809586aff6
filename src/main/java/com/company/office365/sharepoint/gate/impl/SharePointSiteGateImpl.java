/*
 * Builds and caches a flat, pruned tree of SharePoint sites for a session. getSharePointSites
 * starts from one site fetched by id or from all top-level sites. It turns them into
 * SharePointSite items marked active by membership in an id set, then fetches subsites recursively
 * into the same list, recording parent id and depth. Inactive leaves are pruned until none remain,
 * and the result goes into a static map shared by all instances until clearDataCache runs. Paged
 * site requests go through the Site2 gate's iterator. On not-found errors it shrinks $top or drops
 * $expand, and it retries invalid requests a bounded number of times.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.CacheableGate;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointSiteGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointSiteGateImpl extends AbstractSharePointGate<Site, SharePointSite>
    implements SharePointSiteGate, CacheableGate {
  
  /**
   * Depth given to the starting sites; each level of subsites below them gets one more.
   */
  private static final int TOP_LEVEL_TREE_DEPTH = 0;
  
  /**
   * This map is static, so every prototype instance shares it. Entries stay until clearDataCache
   * runs. Each value is a pruned site list, keyed by the session and the request.
   */
  private static final Map<List<Object>, List<SharePointSite>> sharePointSiteCache = 
      new ConcurrentHashMap<>();

  public List<Site> getFirstDataPartList(boolean gettingSize,
                                         Map<String, String> fieldConditions,
                                         String... dataIds) {
    return null;
  }

  @Override
  public List<SharePointSite> getFirstItemPart(boolean gettingSize,
                                               String... dataIds) {
    return null;
  }

  @Override
  public SharePointSite createDto(Site site) {
    return new SharePointSite(site);
  }

  public List<Site> getNextDataPartList() {
    return null;
  }

  @Override
  public List<SharePointSite> getNextItemPart() {
    return null;
  }

  /**
   * Because the map is static, this empties the cache for every instance and every session, not
   * only this gate's.
   */
  public void clearDataCache() {
    sharePointSiteCache.clear();
  }

  @Override
  public Site getSite(String siteId, Set<String> selectFieldSet, Set<String> expandFieldSet) {
    // A null result is turned into ITEM_NOT_FOUND so it reaches the same catch as a not-found
    // error from the request, letting the drive-less retry below handle both cases.
    try {
      Site site = executeGetSiteRequest(siteId, selectFieldSet, expandFieldSet);
      if (Objects.isNull(site)) {
        throw CommonException.newBuilder()
            .setCode(ExceptionCode.ITEM_NOT_FOUND)
            .build();
      }
      return site;
    } catch (Throwable t) {
      // the site may be found without its drive expansion
      if (SharePointUtils.itemNotFoundErrorHasOccurred(t)
          && Objects.nonNull(expandFieldSet)
          && expandFieldSet.contains("drive")) {
        // Only "drive" is dropped and the other expand fields are kept, e.g. {drive, lists}
        // becomes {lists}; this second result is returned as is, and its errors are not wrapped by
        // the else branch.
        return executeGetSiteRequest(siteId, selectFieldSet,
            expandFieldSet.stream()
                .filter(f -> !f.equals("drive")).collect(Collectors.toSet()));
      } else {
        throw CommonException.build(t);
      }
    }
  }

  /**
   * Requests sites/{siteId} through the Site2 gate, adding $expand and $select only for non-empty
   * sets, with getFields turning each set into the parameter value.
   */
  private Site executeGetSiteRequest(String siteId, Set<String> selectFieldSet, Set<String> expandFieldSet) {
    GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
        "sites", siteId));
    if (!expandFieldSet.isEmpty()) {
      criteria.setParam("$expand", getFields(expandFieldSet));
    }
    if (!selectFieldSet.isEmpty()) {
      criteria.setParam("$select", getFields(selectFieldSet));
    }
    return ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointSiteGate2()
        .get(criteria);
  }

  @Override
  public List<SharePointSite> getSharePointSites(String siteId, Set<String> subSiteIdSet) {
    // The key combines the session, the starting site and the active id set, so each request is
    // fetched and pruned once per session.
    List<Object> key = Arrays.asList(getSessionFactory(), siteId, subSiteIdSet);
    List<SharePointSite> sites = sharePointSiteCache.get(key);
    if (Objects.isNull(sites)) {
      // With a non-empty siteId the tree starts from that single site, otherwise from every
      // top-level site; starting items get a null parent id and depth 0.
      List<SharePointSite> topLevelSites = convertToSharePointSites(
          StringUtils.notEmpty(siteId) ?
              new ArrayList<>(Collections.singleton(getSite(siteId)))
              : getTopLevelSites(),
          subSiteIdSet, null, TOP_LEVEL_TREE_DEPTH);
      // Copied so subsites can be appended after the starting sites, which therefore always come
      // first in the list.
      sites = new ArrayList<>(topLevelSites);
      for (SharePointSite sharePointSite : topLevelSites) {
        getSharePointSites(sharePointSite, subSiteIdSet, TOP_LEVEL_TREE_DEPTH + 1, sites);
      }
      // repeatedly prune inactive sites that have no children left
      List<String> notActiveLeafSites;
      // Example: A active, B inactive child of A, C inactive child of B. Pass one removes C, which
      // has no children; pass two removes B, now childless; pass three finds nothing and stops,
      // leaving A. An inactive site with an active descendant stays because its child keeps it
      // from being a leaf.
      do {
        // Effectively final copy needed because the lambda below cannot capture the reassigned
        // sites variable.
        List<SharePointSite> finalSharePointSites = sites;
        notActiveLeafSites = sites.stream()
            .filter(s -> !s.isActive() &&
                finalSharePointSites.stream()
                    .noneMatch(s1 -> Objects.equals(s1.getParentId(), s.id)))
            .map(s -> s.id)
            .collect(Collectors.toList());
        if (!notActiveLeafSites.isEmpty()) {
          List<String> finalNotActiveLeafSites = notActiveLeafSites;
          sites = sites.stream()
              .filter(s -> finalNotActiveLeafSites.stream()
                  .noneMatch(n -> Objects.equals(n, s.id)))
              .collect(Collectors.toList());
        }
      } while (!notActiveLeafSites.isEmpty());
      // The cached list is the same instance returned to the caller, so later calls with this key
      // get the list exactly as it now stands.
      sharePointSiteCache.put(key, sites);
    }
    return sites;
  }

  @Override
  public List<Site> getTopLevelSites() {
    // Lists top-level sites with no $select, $expand or $top, so the not-found page-shrinking path
    // never applies here.
    GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
        "sites"));
    return getSiteCollectionPageSites(criteria);
  }

  @Override
  public List<Site> getSubSites(String siteEid) {
    // Page size 100 and the drive expansion set here are what getSiteCollectionPageSites halves or
    // removes when a page fails with not-found.
    GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
        "sites", siteEid, "sites"))
        .setParam("$select", getSelectFields())
        .setParam("$expand", "drive")
        .setParam("$top", 100);
    return getSiteCollectionPageSites(criteria);
  }

  /**
   * Collects every page of the bound iterator into one list; a failed page is retried rather than
   * skipped, since continue re-enters the loop without advancing past it.
   */
  private List<Site> getSiteCollectionPageSites(GateCriteria criteria) {
    List<Site> sites = new ArrayList<>();
    IteratorGate<Site> siteCollectionPage = ((SharePointGateFactory) getSessionFactory().getGateFactory())
        .getSharePointSiteGate2().bind(criteria);
    int attempts = 0;
    while (siteCollectionPage.hasNext()) {
      try {
        sites.addAll(siteCollectionPage.next());
      } catch (Throwable t) {
        // on "not found" shrink the page size and try the page again
        Integer top = getTopParameterInUrl(siteCollectionPage);
        // Not-found recovery applies only while $top is present and either above 1 or paired with
        // $expand; at $top 1 without $expand there is nothing left to shrink, so the error falls
        // through.
        if (SharePointUtils.itemNotFoundErrorHasOccurred(t)
            && top != null
            && (top > 1 || StringUtils.notEmpty(
                Office365Util.getUrlParamValue(siteCollectionPage.getUrl(), "$expand")))) {
          updateTopParameterUrl(siteCollectionPage);
          continue;
        }
        // invalid requests are retried a limited number of times
        if (attempts++ < 20
            && SharePointUtils.invalidRequestErrorHasOccurred(t)) {
          CommonException.ignore(t);
          getSessionFactory().info(
              "Retry attempt to get sites \"{}\" info {}",
              siteCollectionPage.getNextLink(), attempts
          );
          continue;
        }
        throwError(t);
      }
    }
    return sites;
  }

  /**
   * Returns null when the URL or its $top parameter is absent; a non-numeric $top makes parseInt
   * throw NumberFormatException.
   */
  private Integer getTopParameterInUrl(IteratorGate<Site> siteCollectionPage) {
    String url = siteCollectionPage.getUrl();
    if (StringUtils.isEmpty(url)) {
      return null;
    }
    String currentTopValue = Office365Util.getUrlParamValue(url, "$top");
    if (StringUtils.isEmpty(currentTopValue)) {
      return null;
    }
    return Integer.parseInt(currentTopValue);
  }

  /**
   * Callers invoke this only when $top is present. Starting from 100 the limit goes 50, 25, 12, 6,
   * 3, 1; at 1, $expand is removed and the limit resets to 100 so pages are retried without the
   * drive expansion.
   */
  private void updateTopParameterUrl(IteratorGate<Site> siteCollectionPage) {
    Integer limit = getTopParameterInUrl(siteCollectionPage);
    String url = siteCollectionPage.getUrl();
    if (limit <= 1) {
      url = Office365Util.removeQueryParamFromUrl(url,
          "$expand");
      limit = 100;
    } else {
      limit = limit / 2;
    }
    getSessionFactory().info(
        "Change URL \"{}\" to \"{}\"", url, siteCollectionPage.getUrl()
    );
    // The new limit is applied after any $expand removal, so both changes land in the single URL
    // set on the iterator.
    url = Office365Util.modifyUrlTopLimit(url, limit);
    siteCollectionPage.setUrl(url);
  }

  private List<SharePointSite> convertToSharePointSites(List<Site> sites,
                                                        Set<String> siteIdSet,
                                                        String parentSiteId,
                                                        int treeDepth) {
    // A null id set is treated as empty, so every site is marked inactive and can be pruned unless
    // it has children.
    if (Objects.isNull(siteIdSet)) {
      siteIdSet = Collections.emptySet();
    }
    List<SharePointSite> result = new ArrayList<>(sites.size());
    for (Site site : sites) {
      SharePointSite dto = createDto(site);
      dto.setActive(siteIdSet.contains(site.id));
      dto.setParentId(parentSiteId);
      dto.setTreeDepth(treeDepth);
      result.add(dto);
    }
    return result;
  }

  /**
   * Each visit makes one getSubSites request. All children of a site are appended together before
   * each child's own subtree is fetched, so siblings sit next to each other in the list. Child
   * items take sharePointSite.id as their parent id, while the request uses the wrapped Site's id.
   */
  private void getSharePointSites(SharePointSite sharePointSite,
                                  Set<String> siteIdSet,
                                  int treeDepth,
                                  List<SharePointSite> sharePointSites) {
    String parentSiteId = sharePointSite.id;
    List<SharePointSite> sharePointSubSites = convertToSharePointSites(
        getSubSites(sharePointSite.getSite().id), siteIdSet, parentSiteId, treeDepth);
    sharePointSites.addAll(sharePointSubSites);
    for (SharePointSite sharePointSubSite : sharePointSubSites) {
      getSharePointSites(sharePointSubSite, siteIdSet, treeDepth + 1, sharePointSites);
    }
  }
  
}
