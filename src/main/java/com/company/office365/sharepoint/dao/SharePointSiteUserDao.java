/*
 * Site user DAO contract that adds nothing to its identifiable base.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;

public interface SharePointSiteUserDao extends SharePointIdentifiableDao<SharePointSiteUserRow> {
}
