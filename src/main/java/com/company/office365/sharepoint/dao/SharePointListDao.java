/*
 * Queries SharePoint list rows stored under a point: lookup by id, the lists of a site, the
 * non-document-library lists, the list bound to a drive, a name search, and totals for counts and
 * sizes. Row lookups delegate to the inherited getRecursive, getRowSet, getRowList and search
 * helpers, each with named filter values. The counts and sizes instead load a named SQL script
 * from this DAO's script path and run it through the system DAO as a query that returns a single
 * long. Each of those aggregate queries binds both the point id and the list of all parent ids of
 * that point.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.SqlUtils;

import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointListDao extends SharePointIdentifiableDao<SharePointListRow> {

    /**
     * Script file names are resolved against getScriptPath(). The two select scripts go to the
     * inherited row helpers, while the count and size scripts are loaded with SqlUtils.loadScript
     * and run through the system DAO.
     */
    String SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE = "select-non-document-library-recursive.sql";

    String SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE_COUNT = "select-non-document-library-recursive-count.sql";

    String SCRIPT_NAME_SELECT_BY_DRIVE = "select-by-drive.sql";

    String SCRIPT_NAME_GET_LIST_SIZE = "get-list-size.sql";

    String SCRIPT_NAME_GET_LIST_ATTACHMENT_SIZE = "get-list-attachment-size.sql";

    /**
     * Builds a template row that carries only the id and hands it to the inherited get(row).
     */
    default SharePointListRow get(String id) {
        SharePointListRow row = new SharePointListRow();
        row.setId(id);
        return get(row);
    }

    /**
     * Filters the inherited recursive lookup on ExternalSiteId and passes the caller's criteria
     * through unchanged.
     */
    default List<SharePointListRow> getLists(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalSiteId", externalSiteId, daoCriteria);
    }

    /**
     * Convenience overload that delegates with Dao.EMPTY_CRITERIA in place of caller criteria.
     */
    default List<SharePointListRow> getLists(PointRow pointRow, String externalSiteId) {
        return getLists(pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    /**
     * Returns a Set built by getRowSet, so rows that are equal under equals collapse into one and
     * no order is promised through this type.
     */
    default Set<SharePointListRow> getNonDocumentLibraryLists(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return getRowSet(SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE, pointRow, "ExternalSiteId", externalSiteId, daoCriteria);
    }

    /**
     * Filters on both the site and the drive and keeps only the first row the script returns. When
     * nothing matches, it returns null rather than throwing.
     */
    default SharePointListRow getByExternalDriveId(PointRow pointRow, String externalSiteId, String externalDriveId) {
        return getRowList(SCRIPT_NAME_SELECT_BY_DRIVE, pointRow, "ExternalSiteId", externalSiteId, "ExternalDriveId", externalDriveId).stream().findFirst().orElse(null);
    }

    default List<SharePointListRow> search(PointRow pointRow, String externalSiteId, String searchValue) {
        return search(pointRow, "ExternalSiteId", externalSiteId, "Name", searchValue);
    }

    /**
     * Counts through a dedicated script rather than fetching the rows and taking the list size.
     */
    default long getRecursiveCountNonDocumentLibraryLists(PointRow pointRow, String externalSiteId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalSiteId", externalSiteId);
        params.addValue("PointId", pointRow.getId());
        // The parent ids are looked up afresh from the point DAO on every call and bound as
        // PointIds next to PointId.
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // singleQuery with long.class maps the script's single result value to a primitive long.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE_COUNT), params, long.class);
    }

    /**
     * Uses the same point parameters as the count, but filters on ExternalListId and loads
     * get-list-size.sql.
     */
    default long getListSize(PointRow pointRow, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        params.addValue("ExternalListId", externalListId);

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_SIZE), params, long.class);
    }

    /**
     * Follows the same parameter pattern as getListSize, but runs the attachment-size script for
     * the list.
     */
    default long getListAttachmentSize(PointRow pointRow, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        params.addValue("ExternalListId", externalListId);

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_ATTACHMENT_SIZE), params, long.class);
    }

    /**
     * Template-row count that the implementing class must supply, separate from the script-based
     * count above.
     */
    long getRecursiveCount(SharePointListRow templateRow);
}
