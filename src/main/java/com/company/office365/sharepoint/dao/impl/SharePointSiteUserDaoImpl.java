/*
 * Spring component for site user rows. It inherits all data access from the abstract base and only
 * gives that base its script folder pattern at construction.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointSiteUserDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteUserDaoImpl extends AbstractSharePointDao<SharePointSiteUserRow>
        implements SharePointSiteUserDao {

    /**
     * Folder pattern with a %s slot, passed as-is to the base constructor.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site/user/%s";

    public SharePointSiteUserDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
