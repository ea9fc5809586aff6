/*
 * Spring component for list item attachment rows. The abstract SharePoint base supplies all data
 * access. This class only fixes the script folder pattern that the base receives at construction.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListItemAttachmentDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemAttachmentDaoImpl extends AbstractSharePointDao<SharePointListItemAttachmentRow>
        implements SharePointListItemAttachmentDao {

    /**
     * Folder pattern with a %s slot, passed unchanged to the base.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/item/attachment/%s";

    public SharePointListItemAttachmentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
