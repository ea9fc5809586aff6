/*
 * Reads SharePoint site rows under a point: lookup by id, direct subsites, the whole subsite tree
 * with display paths, a subsite count, a lookup by external site id and the top-level sites.
 * getSubSites filters the inherited recursive lookup on ExternalParentSiteId. getAllLevelSubSites
 * calls it repeatedly, level by level, to walk the tree depth-first and wrap each site with its
 * joined path of display names and ids. The count uses the same ExternalParentSiteId filter,
 * together with the point id and the parent ids of that point.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointSiteDao extends SharePointIdentifiableDao<SharePointSiteRow> {

    String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";
    String SCRIPT_NAME_SELECT_BY_EXTERNAL_SITE_ID = "select-by-external-site-id.sql";
    String COLUMN_NAME_EXTERNAL_SITE_ID = "ExternalSiteId";
    String SCRIPT_NAME_SELECT_RECURSIVE_TOP_LEVEL = "select-recursive-top-level.sql";

    /**
     * Builds a template row with only the id set and delegates to the inherited get(row).
     */
    default SharePointSiteRow get(String id) {
        SharePointSiteRow row = new SharePointSiteRow();
        row.setId(id);
        return get(row);
    }

    /**
     * Returns the direct children of a site by matching their ExternalParentSiteId against the
     * given external site id.
     */
    default List<SharePointSiteRow> getSubSites(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalParentSiteId", externalSiteId, daoCriteria);
    }

    default List<SharePointSiteRow> getSubSites(PointRow pointRow, String externalSiteId) {
        return getSubSites(pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    /**
     * Starts the walk without a path or ids, so the root site's display name and id become the
     * first prefix.
     */
    default List<SharePointPathableSiteRow> getAllLevelSubSites(PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        return getAllLevelSubSites(pointRow, sharePointSiteRow, null, null);
    }

    /**
     * Example: root "Root" (id r1) has child "HR" (id c1), and HR has child "Payroll" (id g1). HR
     * is wrapped with prefixes "Root" and "r1". The walk then recurses into HR with
     * joinPath("Root","HR") and joinPath("r1","c1"), and Payroll is wrapped with those values. The
     * result is [HR, Payroll]: each level's siblings come before any of their descendants.
     */
    default List<SharePointPathableSiteRow> getAllLevelSubSites(PointRow pointRow, SharePointSiteRow sharePointSiteRow, String path, String ids) {
        // Looks up children by the site's external id, not by its internal id.
        List<SharePointSiteRow> thisLevelSubSites = getSubSites(pointRow, sharePointSiteRow.getExternalId());
        // A null or empty path or ids argument falls back to the current site's own display name
        // or id.
        String prefixPath = StringUtils.notEmpty(path) ? path : sharePointSiteRow.getDisplayName();
        String prefixIds = StringUtils.notEmpty(ids) ? ids : sharePointSiteRow.getId();
        List<SharePointPathableSiteRow> resultSubSites = thisLevelSubSites.stream()
                .map(s -> new SharePointPathableSiteRow(s, prefixPath, prefixIds))
                .collect(Collectors.toList());

        if (resultSubSites.size() > 0) {
            for (SharePointSiteRow siteRow : thisLevelSubSites) {
                // Each child's subtree is appended in the order of thisLevelSubSites, with the
                // child's display name and id joined onto the prefixes.
                List<SharePointPathableSiteRow> subSites = getAllLevelSubSites(pointRow, siteRow, StringUtils.joinPath(prefixPath, siteRow.getDisplayName()), StringUtils.joinPath(prefixIds, siteRow.getId()));
                resultSubSites.addAll(subSites);
            }
        }

        return resultSubSites;
    }

    /**
     * Binds the site id as ExternalParentSiteId, the same filter getSubSites uses, along with the
     * point id and the parent ids of the point.
     */
    default long getRecursiveCount(PointRow pointRow, String externalSiteId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalParentSiteId", externalSiteId);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT), params, long.class);
    }

    /**
     * Delegates to getFirstRow with select-by-external-site-id.sql, filtered on ExternalSiteId.
     */
    default SharePointSiteRow getSharePointSiteRow(PointRow pointRow, String externalSiteId) {
        return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_SITE_ID, pointRow, COLUMN_NAME_EXTERNAL_SITE_ID, externalSiteId);
    }

    /**
     * Runs select-recursive-top-level.sql with only the point and the criteria, binding no site
     * filter.
     */
    default List<SharePointSiteRow> getTopLevelSites(PointRow pointRow, DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE_TOP_LEVEL, pointRow, daoCriteria);
    }
}
