/*
 * Spring component for list item comment rows. It inherits all queries from the abstract base and
 * only passes that base the folder pattern for its scripts.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListItemCommentDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemCommentDaoImpl extends AbstractSharePointDao<SharePointListItemCommentRow>
        implements SharePointListItemCommentDao {

    /**
     * Contains one %s slot and is handed to the base constructor as given.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/item/comment/%s";

    public SharePointListItemCommentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
