/*
 * Reads the drive item rows tied to SharePoint list items. Lookups are scoped to a point and
 * filtered either by ListItemId through the inherited recursive lookup or by parent drive item
 * through the select-children script. The single-row lookup for a list item is built on top of the
 * recursive list lookup.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;
import java.util.Objects;

public interface SharePointListItemDriveItemDao extends SharePointIdentifiableDao<SharePointListItemDriveItemRow> {

    String SCRIPT_NAME_SELECT_CHILDREN = "select-children.sql";

    /**
     * Builds a template row with only the id set and delegates to the inherited get(row).
     */
    default SharePointListItemDriveItemRow get(String id) {
        SharePointListItemDriveItemRow row = new SharePointListItemDriveItemRow();
        row.setId(id);
        return get(row);
    }

    /**
     * Filters the inherited recursive lookup on ListItemId and passes the caller's criteria
     * through.
     */
    default List<SharePointListItemDriveItemRow> getRecursiveByListItemId(PointRow pointRow, String listItemId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ListItemId", listItemId, daoCriteria);
    }

    /**
     * Returns the first drive item found for the list item. It returns null when the lookup gives
     * null or an empty list, and it ignores any matches after the first.
     */
    default SharePointListItemDriveItemRow get(PointRow pointRow, String listItemId) {
        SharePointListItemDriveItemRow sharePointListItemDriveItemRow = null;
        List<SharePointListItemDriveItemRow> sharePointListItemDriveItemRows = getRecursiveByListItemId(pointRow, listItemId, Dao.EMPTY_CRITERIA);
        if (Objects.nonNull(sharePointListItemDriveItemRows) && !sharePointListItemDriveItemRows.isEmpty()) {
            sharePointListItemDriveItemRow = sharePointListItemDriveItemRows.get(0);
        }

        return sharePointListItemDriveItemRow;
    }

    /**
     * Template-row lookup that the implementing class must provide.
     */
    List<SharePointListItemDriveItemRow> getRecursive(SharePointListItemDriveItemRow templateRow, DaoCriteria.Builder daoCriteria);

    /**
     * Runs select-children.sql filtered on ExternalParentDriveItemId, which returns the children
     * of one drive item under the point.
     */
    default List<SharePointListItemDriveItemRow> getChildren(PointRow pointRow, String externalParentDriveItemId, DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_CHILDREN, pointRow, "ExternalParentDriveItemId", externalParentDriveItemId, daoCriteria);
    }
}
