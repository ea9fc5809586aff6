/*
 * Reads the attachment rows of one list item under a point by running the select-fields script
 * with a ListItemId filter.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;

import java.util.List;

public interface SharePointListItemAttachmentDao extends SharePointIdentifiableDao<SharePointListItemAttachmentRow> {

    String PARAM_NAME_LIST_ITEM_ID = "ListItemId";
    String SCRIPT_NAME_SELECT_FIELDS = "select-fields.sql";


    /**
     * Passes the point row, the script name and the ListItemId value to getRowList and returns its
     * list as is.
     */
    default List<SharePointListItemAttachmentRow> getListItemAttachmentRows(PointRow pointRow, String listItemId) {
        return getRowList(SCRIPT_NAME_SELECT_FIELDS, pointRow, PARAM_NAME_LIST_ITEM_ID, listItemId);
    }
}
