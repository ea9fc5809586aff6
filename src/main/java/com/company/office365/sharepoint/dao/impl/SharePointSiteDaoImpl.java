/*
 * Loads the site rows reachable from a point in two queries. The first groups site rows on the
 * point's parent ids by external id and keeps the largest row id in each group. The second loads
 * those rows through getRows with the caller's criteria. Everything else comes from the abstract
 * base set up with the site script folder.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointSiteDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDaoImpl extends AbstractSharePointDao<SharePointSiteRow> implements SharePointSiteDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site/%s";

    public SharePointSiteDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<SharePointSiteRow> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        // The filter row serves as the source of both the generated select and its bound
        // parameters, so the parent id list must be set before either is built.
        SharePointSiteRow siteFilter = new SharePointSiteRow();
        // The point id column is filtered on all parent ids of the point.
        siteFilter.setColumnValue(SharePointSiteRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // One id per external id group, the max of the id column.
        List<String> siteIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(siteFilter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(SharePointSiteRow.class, SharePointSiteRow.ID_INDEX))
                        .setFilterColumns(RowUtils.buildColumns(SharePointSiteRow.class, SharePointSiteRow.POINT_ID_INDEX))
                        .setGroupColumns(RowUtils.buildColumns(SharePointSiteRow.class, SharePointSiteRow.EXTERNAL_ID_INDEX))
                        .setOrderColumns(RowUtils.buildColumns(SharePointSiteRow.class))),
                RowUtils.mapSqlParameters(siteFilter), String.class);
        // Returns early on no matches, so getRows is never called with an empty id list.
        if (siteIds.isEmpty()) {
            return Collections.emptyList();
        } else {
            SharePointSiteRow siteRow = new SharePointSiteRow();
            // The id column holds the whole id list as the filter value for the row query.
            siteRow.setColumnValue(SharePointSiteRow.ID_INDEX, siteIds);
            // The caller's daoCriteria shapes only this second query. The id query above builds
            // its own criteria.
            return getRows(siteRow, daoCriteria);
        }
    }

}
