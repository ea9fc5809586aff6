/*
 * Spring component for site drive rows that adds no code of its own. The abstract base does the
 * data access, and the drive lookups come as default methods of the interface it implements.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointSiteDriveDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDriveDaoImpl extends AbstractSharePointDao<SharePointSiteDriveRow>
        implements SharePointSiteDriveDao {

    /**
     * Its %s slot is filled per script, so drive scripts must be placed under this folder.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site/drive/%s";

    public SharePointSiteDriveDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
