/*
 * Reads and updates SharePoint list item rows. Lookups go through the inherited getRecursive
 * filtered on ExternalListId. Counts and sizes run named SQL scripts through the system DAO. The
 * recursive count binds the point id and the parent ids of that point, as the list DAO does. The
 * size update and the attachment-size read, by contrast, are keyed by the list item id alone and
 * bind no point parameters.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.SqlUtils;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointListItemDao extends SharePointIdentifiableDao<SharePointListItemRow> {

    String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";

    String SCRIPT_NAME_ADD_LIST_ITEM_SIZE = "add-list-item-size.sql";

    String SCRIPT_NAME_GET_LIST_ITEM_ATTACHMENT_SIZE = "get-list-item-attachment-size.sql";

    String VALUE_NAME_ADDITIONAL_SIZE = "AdditionalSize";

    /**
     * Builds a template row with only the id set and looks it up through the inherited get(row).
     */
    default SharePointListItemRow get(String id) {
        SharePointListItemRow row = new SharePointListItemRow();
        row.setId(id);
        return get(row);
    }

    /**
     * Narrows the inherited four-argument getRecursive to a filter on ExternalListId with the
     * caller's criteria.
     */
    default List<SharePointListItemRow> getRecursive(PointRow pointRow, String externalListId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalListId", externalListId, daoCriteria);
    }

    default List<SharePointListItemRow> getListItems(PointRow pointRow, String externalListId) {
        return getRecursive(pointRow, externalListId, Dao.EMPTY_CRITERIA);
    }

    /**
     * Binds ExternalListId, PointId and the parent ids of the point, then returns the single long
     * produced by select-recursive-count.sql.
     */
    default long getRecursiveCount(PointRow pointRow, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalListId", externalListId);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT), params, long.class);
    }

    /**
     * Runs add-list-item-size.sql as an update that binds only the item id and the size delta, so
     * the item is addressed by its id with no point scope.
     */
    default void addToListItemSize(String listItemId, long additionalSize) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ListItemId", listItemId);
        // Declares the SQL type explicitly as BIGINT so the long delta is bound as a 64-bit
        // integer.
        params.addValue(VALUE_NAME_ADDITIONAL_SIZE, additionalSize, Types.BIGINT);

        getSessionFactory().getDaoFactory().getSystemDao().update(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_ADD_LIST_ITEM_SIZE), params);
    }

    /**
     * Reads the attachment size of one item by its id alone, with no point parameters bound.
     */
    default long getListItemAttachmentSize(String listItemId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ListItemId", listItemId);

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils
                .loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_ITEM_ATTACHMENT_SIZE), params, long.class);
    }

    /**
     * Template-row lookup and count that the implementing class must provide.
     */
    List<SharePointListItemRow> getRecursive(SharePointListItemRow templateRow, DaoCriteria.Builder daoCriteria);

    long getRecursiveCount(SharePointListItemRow templateRow);
}
