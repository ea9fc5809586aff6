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

    /**
     * Folder of the site SQL scripts. The trailing %s is a format slot left for a script name.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site/%s";

    public SharePointSiteDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<SharePointSiteRow> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        SharePointSiteRow siteFilter = new SharePointSiteRow();
        // Column 17 is filtered on all parent ids of the point.
        siteFilter.setColumnValue(17, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // One id per column-1 group, the max of column 0.
        List<String> siteIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(siteFilter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(SharePointSiteRow.class, 0))
                        .setFilterColumns(RowUtils.buildColumns(SharePointSiteRow.class, 17))
                        .setGroupColumns(RowUtils.buildColumns(SharePointSiteRow.class, 1))
                        .setOrderColumns(RowUtils.buildColumns(SharePointSiteRow.class))),
                RowUtils.mapSqlParameters(siteFilter), String.class);
        // With no ids found, returns an empty list and skips the second query.
        if (siteIds.isEmpty()) {
            return Collections.emptyList();
        } else {
            SharePointSiteRow siteRow = new SharePointSiteRow();
            // Column 0 holds the whole id list as the filter value for the row query.
            siteRow.setColumnValue(0, siteIds);
            return getRows(siteRow, daoCriteria);
        }
    }

}
