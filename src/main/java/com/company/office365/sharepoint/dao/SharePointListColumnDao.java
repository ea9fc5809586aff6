/*
 * Reads the list columns stored under a point, narrowing the inherited recursive lookup by the
 * external id of the list.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;

import java.util.List;

public interface SharePointListColumnDao extends SharePointIdentifiableDao<SharePointListColumnRow> {

    String PARAM_NAME_EXTERNAL_LIST_ID = "ExternalListId";

    /**
     * Hands the point row to getRecursive with ExternalListId as the only filter, so every column
     * of that list stored for the point is returned.
     */
    default List<SharePointListColumnRow> getListColumns(PointRow pointRow, String externalListId) {
        return getRecursive(pointRow, PARAM_NAME_EXTERNAL_LIST_ID, externalListId);
    }

}
