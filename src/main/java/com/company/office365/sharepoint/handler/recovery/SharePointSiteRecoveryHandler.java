/*
 * Restores one backed-up SharePoint site to a target and then walks down through its contents. For
 * a site path it loads the stored site row and finds or creates the target site. It can reuse the
 * original site, reuse a site with the same display name under a parent, or create a new top-level
 * site or sub-site at a free web URL. It then records the source-to-target id pair and restores
 * groups only for original-location recovery. Lists, list data and document libraries go to the
 * injected child handlers, and each sub-site is handled by the same logic with the new target site
 * as its parent.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.Dao;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.gate.data.SiteCreationResult;
import com.company.office365.sharepoint.gate.impl.data.SiteCreationStatus;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean its own instance, along with its own set of
 * injected child handlers.
 */
@Component
@Scope("prototype")
public class SharePointSiteRecoveryHandler
extends AbstractSharePointRecoveryHandler {
  private static final String MSG_IT_IS_IMPOSSIBLE_TO_DEFINE_SITE_WEB_URL =
      "It is impossible to define SharePoint site Web URL based on Web URL \"%s\"";
  private static final String MSG_IT_IS_IMPOSSIBLE_TO_FIND_SHARE_POINT_SITE_BY_SITE_WEB_ID =
      "It is impossible to find SharePoint site by site Web id \"%s\"";
  private static final String MSG_IT_IS_IMPOSSIBLE_TO_CREATE_SHARE_POINT_SITE =
      "It is impossible to create SharePoint site based on Web URL \"%s\"";
  private static final String MSG_START_WAITING_TO_GET_SITE_CREATION_RESULT =
      "Start waiting to get site creation result...";
  private static final String MSG_SITE_CREATION_RESULT_HAS_BEEN_GOT =
      "Site creation result has been got: %s";

  /**
   * With this cap the suffix loops end in practice only once a free URL is found.
   */
  private static final int MAX_DEFINE_SITE_WEB_URL_ATTEMPT_COUNT = Integer.MAX_VALUE;
  /**
   * Limits how many times top-level site creation is retried with a new base URL when the service
   * reports that the URL cannot be used.
   */
  private static final int MAX_SITE_CREATION_ATTEMPT_COUNT = 10_000;

  /**
   * Passed to CommonUtils.tryToGetNotNullResult as the 300-second maximum wait, and the next
   * constant as its 1-second sleep step.
   */
  private static final int SITE_CREATION_TRYING_TO_GET_RESULT_MAX_INTERVAL_IN_SECONDS = 5 * 60;
  private static final int SITE_CREATION_WAITING_SLEEPING_IN_SECONDS = 1;

  /**
   * The list handler's created list ids feed the list data handler, and the document library
   * handler is given the list data handler too.
   */
  private SharePointListRecoveryHandler sharePointListRecoveryHandler;
  private SPListDataRecoveryHandler spListDataRecoveryHandler;
  private SharePointSiteGroupsRecoveryHandler spSiteGroupsRecoveryHandler;
  private SharePointDocumentLibraryRecoveryHandler sharePointDocumentLibraryRecoveryHandler;

  @Autowired
  public void setSharePointListRecoveryHandler(
      SharePointListRecoveryHandler sharePointListRecoveryHandler) {
    this.sharePointListRecoveryHandler = sharePointListRecoveryHandler;
  }

  @Autowired
  public void setSharePointDocumentLibraryRecoveryHandler(
      SharePointDocumentLibraryRecoveryHandler sharePointDocumentLibraryRecoveryHandler) {
    this.sharePointDocumentLibraryRecoveryHandler = sharePointDocumentLibraryRecoveryHandler;
  }

  @Autowired
  public void setSpListDataRecoveryHandler(
      SPListDataRecoveryHandler spListDataRecoveryHandler) {
    this.spListDataRecoveryHandler = spListDataRecoveryHandler;
  }

  @Autowired
  public void setSPSiteGroupsRecoveryHandler(
      SharePointSiteGroupsRecoveryHandler spSiteGroupsRecoveryHandler) {
    this.spSiteGroupsRecoveryHandler = spSiteGroupsRecoveryHandler;
  }

  /**
   * Entry point for a path: recovery starts with no parent id, so the top-level rules in
   * prepareTargetSite apply.
   */
  @Override
  protected void recoverSharePointItem(String objectPath) {
    recoverSharePointSite(objectPath);
  }

  /**
   * Keys of the map returned by prepareTargetSite; the target entry is always present, the parent
   * entry only sometimes.
   */
  private final String targetSiteKey = "targetSite";
  private final String parentTargetSiteKey = "parentTargetSite";

  private void recoverSharePointSite(String sitePath) {
    recoverSharePointSite(sitePath, null);
  }

  private void recoverSharePointSite(String sitePath, String parentSiteId) {
    // The last segment of the path identifies the stored site row.
    SharePointSiteRow sharePointSiteRow =
        getSharePointSiteRow(SharePointUtils.getLeafPathItemId(sitePath));
    String sourceSiteId = sharePointSiteRow.getExternalId();
    Site targetParentSite = null;

    HashMap<String, Site> sites = prepareTargetSite(sharePointSiteRow, parentSiteId);
    Site targetSite = sites.get(targetSiteKey);
    String targetSiteId = targetSite.id;
    if (sites.containsKey(parentTargetSiteKey)) {
      targetParentSite = sites.get(parentTargetSiteKey);
    }
    // The id pair is saved before any child content is restored.
    recoverSharePointSiteData(sourceSiteId, targetSiteId);
    if (isRecoveryToOriginalLocation()) {
      recoverSharePointSitePermissions(targetSite, sharePointSiteRow, targetParentSite);
    }
    recoverSharePointSiteListsAndDocumentLibraries(sitePath, sourceSiteId, targetSite);
    // The target site id becomes the parent id for every sub-site, so sub-sites are recreated
    // beneath the restored site.
    recoverSharePointSiteSubSites(sharePointSiteRow, targetSiteId);
  }

  /**
   * For a top-level call at the original location, the original site is reused if it still exists.
   * Otherwise the parent is the row's parent id (original location) or the custom site id, and a
   * child with the same display name is reused. Failing that, a new site is created. The parent
   * site is added to the map only for custom-location recovery with a known parent.
   */
  private HashMap<String, Site> prepareTargetSite(
      SharePointSiteRow sharePointSiteRow, String parentSiteId) {
    Site targetSite = null;
    HashMap<String, Site> sites = new HashMap<>();
    boolean recoveryToOriginalLocation = isRecoveryToOriginalLocation();
    // Sub-site calls skip the original-id lookup and go straight to matching by display name under
    // the given parent.
    if (recoveryToOriginalLocation && Objects.isNull(parentSiteId)) {
      targetSite = getSessionFactory()
          .getGateFactory().getSharePointSiteGate()
          .getSiteIgnoringItemNotFoundError(sharePointSiteRow.getExternalId());
    }

    if (Objects.isNull(targetSite)) {
      if (Objects.isNull(parentSiteId)) {
        parentSiteId = recoveryToOriginalLocation ? sharePointSiteRow.getExternalParentId()
            : getCustomExternalSiteId();
      }
      if (Objects.nonNull(parentSiteId)) {
        targetSite = getSessionFactory()
            .getGateFactory().getSharePointSiteGate()
            .getSiteByDisplayName(parentSiteId, sharePointSiteRow.getDisplayName());
      }
      if (Objects.isNull(targetSite)) {
        targetSite = createSiteBySample(sharePointSiteRow, parentSiteId);
        // The processed counter grows only when a site is actually created, not when an existing
        // one is reused.
        getSessionFactory().getDetailedSites().getProcessedCount()
            .incrementAndGet();
      }
      if (!recoveryToOriginalLocation && Objects.nonNull(parentSiteId)) {
        sites.put(parentTargetSiteKey,
            getSessionFactory()
                .getGateFactory().getSharePointSiteGate().getSite(parentSiteId));
      }
    }
    sites.put(targetSiteKey, targetSite);
    return sites;
  }

  /**
   * A known parent id means creating a sub-site; a null parent means creating a top-level site.
   */
  private Site createSiteBySample(SharePointSiteRow sharePointSiteRow, String parentSiteId) {
    return Objects.nonNull(parentSiteId)
        ? createSubSiteBySample(sharePointSiteRow, parentSiteId)
        : createSiteBySample(sharePointSiteRow);
  }

  private Site createSubSiteBySample(SharePointSiteRow sharePointSiteRow,
      String parentSiteId) {
    // The parent's web URL is needed both as the creation endpoint and as the prefix for checking
    // URL clashes.
    String parentSiteUrl = getTargetSite(parentSiteId).webUrl;
    String siteWebId = getSessionFactory()
        .getGateFactory().getSharePointApiSiteGate().createSubSite(
        parentSiteUrl, defineNewSubSiteWebUrl(parentSiteId, parentSiteUrl, sharePointSiteRow),
        sharePointSiteRow.getDisplayName(), sharePointSiteRow.getDescription(),
        sharePointSiteRow.getWebTemplate(), sharePointSiteRow.getLanguage());
    // Sub-site creation returns only a web id, so the site object is then looked up among the
    // parent's sub-sites.
    Site site = getSessionFactory()
        .getGateFactory().getSharePointSiteGate().getSubSiteByWebId(parentSiteId, siteWebId);

    if (Objects.isNull(site)) {
      throwError(
          String.format(MSG_IT_IS_IMPOSSIBLE_TO_FIND_SHARE_POINT_SITE_BY_SITE_WEB_ID, siteWebId));
    }

    return site;
  }

  /**
   * Each pass asks for a free URL and calls createSite. A returned site id is polled via getSite.
   * NEED_TO_TRY_TO_WAIT polls by the requested web URL. NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL bumps
   * the attempt counter so the next URL gets a new base. Any other status stops the loop with no
   * site.
   */
  private Site createSiteBySample(SharePointSiteRow sharePointSiteRow) {
    Site site = null;

    int attemptCounter = 0;
    boolean tryToContinue = true;
    while (tryToContinue) {
      String newSiteWebUrl = defineNewSiteWebUrl(sharePointSiteRow, attemptCounter);
      SiteCreationResult siteCreationResult =
          getSessionFactory()
          .getGateFactory().getSharePointApiSiteGate().createSite(newSiteWebUrl,
          sharePointSiteRow.getDisplayName(), sharePointSiteRow.getDescription(),
          sharePointSiteRow.getWebTemplate(), sharePointSiteRow.getLanguage());
      String siteId = siteCreationResult.getSiteId();
      if (Objects.nonNull(siteId)) {
        tryToContinue = false;
        site = tryToGetSiteCreationResult(() ->
            getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteId));
      } else {
        SiteCreationStatus siteCreationStatus = siteCreationResult.getSiteCreationStatus();
        if (siteCreationStatus == SiteCreationStatus.NEED_TO_TRY_TO_WAIT) {
          tryToContinue = false;
          site = tryToGetSiteCreationResult(() ->
              getSessionFactory().getGateFactory().getSharePointSiteGate()
              .getSiteByWebUrl(newSiteWebUrl));
        } else if (siteCreationStatus == SiteCreationStatus.NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL) {
          // Pre-increment: after the first rejected URL the counter is 1, so the next base becomes
          // webUrl_1_.
          tryToContinue = ++attemptCounter < MAX_SITE_CREATION_ATTEMPT_COUNT;
        } else {
          tryToContinue = false;
        }
      }
    }

    if (Objects.isNull(site)) {
      throwError(String.format(MSG_IT_IS_IMPOSSIBLE_TO_CREATE_SHARE_POINT_SITE,
          sharePointSiteRow.getWebUrl()));
    }

    return site;
  }

  /**
   * Logs before and after polling the supplier through CommonUtils.tryToGetNotNullResult, using
   * the wait limits above.
   */
  public <T> T tryToGetSiteCreationResult(Supplier<T> supplier) {
    getSessionFactory().info(MSG_START_WAITING_TO_GET_SITE_CREATION_RESULT);
    T result = CommonUtils.tryToGetNotNullResult(supplier, TimeUnit.SECONDS,
        SITE_CREATION_TRYING_TO_GET_RESULT_MAX_INTERVAL_IN_SECONDS,
        SITE_CREATION_WAITING_SLEEPING_IN_SECONDS);
    getSessionFactory().info(
        String.format(MSG_SITE_CREATION_RESULT_HAS_BEEN_GOT, result));
    return result;
  }

  /**
   * If the parent has no sub-sites, the base is returned unchecked. Otherwise full URLs under the
   * parent are compared case-insensitively. Example with base "team" under parent P: if P/team is
   * taken, i=0 gives "team0"; if P/team0 is taken, i=1 gives "team1", and so on. The first
   * candidate that does not clash is returned.
   */
  private String defineNewSubSiteWebUrl(String parentSiteId, String parentSiteWebUrl,
      SharePointSiteRow sharePointSiteRow) {
    // The last segment of the original web URL serves as the relative sub-site name.
    String subSiteWebUrlBase = SharePointUtils.getLeafPathItem(sharePointSiteRow.getWebUrl());
    List<Site> sites = getSessionFactory()
        .getGateFactory().getSharePointSiteGate().getSubSites(parentSiteId);
    String subSiteWebUrl;
    if (sites.isEmpty()) {
      subSiteWebUrl = subSiteWebUrlBase;
    } else {
      subSiteWebUrl = null;
      String subSiteWebUrlCandidate = subSiteWebUrlBase;
      String fullSubSiteWebUrl = String.format("%s/%s", parentSiteWebUrl, subSiteWebUrlBase);
      // Append a numeric suffix until the URL no longer clashes with an existing sub-site
      for (int i = 0;
           i < MAX_DEFINE_SITE_WEB_URL_ATTEMPT_COUNT && Objects.isNull(subSiteWebUrl); ++i) {
        // Copied into a local that is not reassigned so the lambda can capture it.
        String finalFullSubSiteWebUrl = fullSubSiteWebUrl;
        if (sites.stream().anyMatch(s -> s.webUrl.equalsIgnoreCase(finalFullSubSiteWebUrl))) {
          subSiteWebUrlCandidate = String.format("%s%d", subSiteWebUrlBase, i);
          fullSubSiteWebUrl = String.format("%s/%s", parentSiteWebUrl, subSiteWebUrlCandidate);
        } else {
          subSiteWebUrl = subSiteWebUrlCandidate;
        }
      }
      if (Objects.isNull(subSiteWebUrl)) {
        throwError(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DEFINE_SITE_WEB_URL, fullSubSiteWebUrl));
      }
    }
    return subSiteWebUrl;
  }

  /**
   * The top-level sites are fetched once per call and compared case-insensitively with each
   * candidate. Example: webUrl W with attemptCounter 0 tries W, then W0, W1, and so on. With
   * attemptCounter 2 the base is W_2_, so it tries W_2_, then W_2_0, W_2_1.
   */
  private String defineNewSiteWebUrl(SharePointSiteRow sharePointSiteRow, int attemptCounter) {
    String newSiteWebUrl = null;
    String webUrl = sharePointSiteRow.getWebUrl();
    String newSiteWebUrlBase = attemptCounter > 0
        ? String.format("%s_%d_", webUrl, attemptCounter)
        : webUrl;
    List<Site> sites = getSessionFactory()
        .getGateFactory().getSharePointSiteGate().getTopLevelSites();
    String newSiteWebUrlCandidate = newSiteWebUrlBase;
    // Append a numeric suffix until the URL no longer clashes with an existing top-level site
    for (int i = 0; i < MAX_DEFINE_SITE_WEB_URL_ATTEMPT_COUNT && Objects.isNull(newSiteWebUrl); ++i) {
      String finalNewSiteWebUrlCandidate = newSiteWebUrlCandidate;
      if (sites.stream().anyMatch(s -> s.webUrl.equalsIgnoreCase(finalNewSiteWebUrlCandidate))) {
        newSiteWebUrlCandidate = String.format("%s%d", newSiteWebUrlBase, i);
      } else {
        newSiteWebUrl = newSiteWebUrlCandidate;
      }
    }
    if (Objects.isNull(newSiteWebUrl)) {
      throwError(
          String.format(MSG_IT_IS_IMPOSSIBLE_TO_DEFINE_SITE_WEB_URL, newSiteWebUrlBase));
    }
    return newSiteWebUrl;
  }

  /**
   * Lists are restored before document libraries, since the document library handler reuses the
   * list data handler that list recovery has already initialised.
   */
  private void recoverSharePointSiteListsAndDocumentLibraries(String sitePath, String sourceSiteId,
      Site targetSite) {
    recoverSharePointSiteLists(sitePath, sourceSiteId, targetSite);
    recoverSharePointSiteDocumentLibraries(sitePath, sourceSiteId, targetSite);
  }

  private void recoverSharePointSiteLists(String sitePath, String sourceSiteId, Site targetSite) {
    // Builds a set of virtual list paths under the site path, one per list returned by
    // obtainNonDocumentLibraryLists.
    Set<String> listPaths = obtainNonDocumentLibraryLists(pointRow, sourceSiteId)
        .stream()
        .map(listRow -> StringUtils
            .joinPath(sitePath, SharePointUtils.getSharePointListVid(listRow.getId())))
        .collect(Collectors.toSet());

    sharePointListRecoveryHandler.init(getSessionFactory(), listPaths,
        targetSite);
    executeHandle(sharePointListRecoveryHandler);

    // Runs after the list handler so that getCreatedListIds includes the lists just created on the
    // target.
    spListDataRecoveryHandler.init(getSessionFactory(), listPaths, null,
        sharePointListRecoveryHandler.getCreatedListIds());
    executeHandle(spListDataRecoveryHandler);
  }

  private void recoverSharePointSitePermissions(Site targetSite,
      SharePointSiteRow sharePointSiteRow, Site targetParentSite) {
    // The parent web URL is passed only when a parent site is known, and null otherwise.
    spSiteGroupsRecoveryHandler.init(getSessionFactory(),
        sharePointSiteRow, targetSite,
        Objects.isNull(targetParentSite) ? null : targetParentSite.webUrl);
    // Unlike executeHandle for lists, this uses handleChild's returned message, and any non-empty
    // message goes to throwError.
    String errorMessage = handleChild(spSiteGroupsRecoveryHandler);
    if (StringUtils.notEmpty(errorMessage)) {
      throwError(errorMessage);
    }
  }

  private void recoverSharePointSiteDocumentLibraries(String sitePath, String sourceSiteId,
      Site targetSite) {
    // Each document library path is built from a drive id under the site path, and the handler
    // shares the list data handler.
    sharePointDocumentLibraryRecoveryHandler.init(getSessionFactory(),
        obtainDrives(pointRow, sourceSiteId)
            .stream()
            .map(siteDriveRow ->
                StringUtils.joinPath(sitePath, SharePointUtils
                    .getSharePointDocumentLibraryVid(siteDriveRow.getDriveId())))
            .collect(Collectors.toSet()),
        targetSite, spListDataRecoveryHandler);
    executeHandle(sharePointDocumentLibraryRecoveryHandler);
  }

  private void recoverSharePointSiteData(String sourceSiteId, String targetSiteId) {
    // Stores the source-to-target site id pair in the session's patch data.
    getSessionFactory().getPatchData().savePatchEid(sourceSiteId, targetSiteId);
  }

  private void recoverSharePointSiteSubSites(SharePointSiteRow sharePointSiteRow,
      String parentSiteId) {
    // Sub-site paths are built from this site's virtual id joined with the sub-site's virtual id,
    // not from the full incoming site path.
    String sharePointSiteVid = SharePointUtils.getSharePointSiteVid(sharePointSiteRow.getId());
    obtainSubSites(pointRow, sharePointSiteRow.getExternalId(), Dao.EMPTY_CRITERIA)
        .forEach(subSiteRow -> recoverSharePointSite(
            StringUtils.joinPath(sharePointSiteVid, SharePointUtils.getSharePointSiteVid(subSiteRow.getId())),
            parentSiteId));
  }
}
