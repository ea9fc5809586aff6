/*
 * Spring component for list content type rows that declares no methods of its own. It gets
 * everything from the abstract base, configured only by the script folder pattern below.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListContentTypeDao;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListContentTypeDaoImpl extends AbstractSharePointDao<SharePointListContentTypeRow>
        implements SharePointListContentTypeDao {

    /**
     * Holds one %s slot and is given to the base constructor unchanged.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/content/type/%s";

    public SharePointListContentTypeDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
