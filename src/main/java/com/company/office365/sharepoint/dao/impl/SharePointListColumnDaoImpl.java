/*
 * Spring component for list column rows. All of its behaviour comes from the abstract SharePoint
 * DAO base. Its constructor only passes that base the folder pattern below.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListColumnDao;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListColumnDaoImpl extends AbstractSharePointDao<SharePointListColumnRow>
        implements SharePointListColumnDao {

    /**
     * Folder pattern with a %s slot, handed to the base constructor as its only argument.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/column/%s";

    public SharePointListColumnDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
