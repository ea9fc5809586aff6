/*
 * Reads the comment rows of one list item under a point by running the select-fields script
 * filtered on ListItemId.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;

import java.util.List;

public interface SharePointListItemCommentDao extends SharePointIdentifiableDao<SharePointListItemCommentRow> {

    String PARAM_NAME_LIST_ITEM_ID = "ListItemId";
    String SCRIPT_NAME_SELECT_FIELDS = "select-fields.sql";


    /**
     * Delegates directly to getRowList with the point row and the item id and returns the result
     * unchanged.
     */
    default List<SharePointListItemCommentRow> getListItemCommentRows(PointRow pointRow, String listItemId) {
        return getRowList(SCRIPT_NAME_SELECT_FIELDS, pointRow, PARAM_NAME_LIST_ITEM_ID, listItemId);
    }
}
