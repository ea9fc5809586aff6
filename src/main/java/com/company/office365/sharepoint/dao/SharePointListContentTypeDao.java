/*
 * DAO contract for list content type rows that relies entirely on inherited operations.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;

public interface SharePointListContentTypeDao extends SharePointIdentifiableDao<SharePointListContentTypeRow> {
}
