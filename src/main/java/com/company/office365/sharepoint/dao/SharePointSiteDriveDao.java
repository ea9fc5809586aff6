/*
 * Declares the data access contract for site drive rows tied to a point, built on the shared
 * SharePoint DAO base. getByDriveId builds a filter row from the point id and drive id and asks
 * get for one row. getSiteDriveRows and getExternalSiteIdByDriveId go through the inherited
 * getRecursive and getRowList helpers. getRecursiveCount loads a SQL script under getScriptPath()
 * and binds the external site id, the point id and the point's parent ids before running it as a
 * single long query.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointSiteDriveDao extends SharePointDao<SharePointSiteDriveRow> {

    /**
     * Both script names are resolved against getScriptPath(), so each implementation's script
     * folder must contain files with these exact names.
     */
    String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";
    String SCRIPT_NAME_SELECT_EXTERNAL_SITE_ID = "select-external-site-id.sql";

    /**
     * Looks up one drive row for the point by drive id. With limit 1 and descending order on
     * the drive id and point id columns, only the top row of that ordering comes back.
     */
    default SharePointSiteDriveRow getByDriveId(PointRow pointRow, String driveId) {
        SharePointSiteDriveRow sharePointSiteDriveRow = new SharePointSiteDriveRow();
        sharePointSiteDriveRow.setPointId(pointRow.getId());
        sharePointSiteDriveRow.setDriveId(driveId);
        return get(sharePointSiteDriveRow, DaoCriteria.newBuilder().setLimit(1).setOrder(Ordering.DESC).setOrderColumns(
                RowUtils.buildColumns(SharePointSiteDriveRow.class, SharePointSiteDriveRow.DRIVE_ID_INDEX, SharePointSiteDriveRow.POINT_ID_INDEX)
        ).build());
    }

    default Set<SharePointSiteDriveRow> getSiteDriveRows(PointRow pointRow, String externalSiteId,
                                                         DaoCriteria daoCriteria) {
        // The HashSet drops rows that compare equal and loses the list order returned by
        // getRecursive.
        return new HashSet<>(getRecursive(pointRow, "ExternalSiteId", externalSiteId, daoCriteria));
    }

    default long getRecursiveCount(PointRow pointRow, String externalSiteId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalSiteId", externalSiteId);
        params.addValue("PointId", pointRow.getId());
        // The list from getAllParentIds on the point DAO is bound as one named parameter,
        // "PointIds", for the script to use.
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT), params, long.class);
    }

    default String getExternalSiteIdByDriveId(PointRow pointRow, String driveId) {
        // Only the first mapped row counts, and an empty result gives null rather than an
        // exception.
        return getRowList(SCRIPT_NAME_SELECT_EXTERNAL_SITE_ID, pointRow, "DriveId", driveId).stream()
                .map(SharePointSiteDriveRow::getExternalSiteId).findFirst().orElse(null);
    }

}
