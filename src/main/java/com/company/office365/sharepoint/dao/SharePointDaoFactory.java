/*
 * Extends the OneDrive DAO factory with typed getters for the SharePoint DAOs. Each getter passes
 * an implementation class to the inherited getInstance and returns the result as the matching DAO
 * interface. Callers can therefore reach both the OneDrive DAOs and the SharePoint DAOs from one
 * factory object. Adding a DAO means adding an interface, an implementation class and one more
 * getter that follows the same pattern.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.sharepoint.dao.impl.SharePointListColumnDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListContentTypeDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemAttachmentDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemCommentDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemDriveItemDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemFieldDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteDriveDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteUserDaoImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new factory instance for each lookup or injection, instead
 * of sharing one singleton.
 */
@Component
@Scope("prototype")
public class SharePointDaoFactory extends OneDriveDaoFactory {

    /**
     * As in every getter below, the class literal names the implementation while the return type
     * names its interface, so each pair must stay matched when either side is renamed or replaced.
     */
    public SharePointSiteDao getSharePointSiteDao() {
        return getInstance(SharePointSiteDaoImpl.class);
    }

    public SharePointListDao getSharePointListDao() {
        return getInstance(SharePointListDaoImpl.class);
    }

    public SharePointListColumnDao getSharePointListColumnDao() {
        return getInstance(SharePointListColumnDaoImpl.class);
    }

    public SharePointListContentTypeDao getSharePointListContentTypeDao() {
        return getInstance(SharePointListContentTypeDaoImpl.class);
    }

    public SharePointListItemDao getSharePointListItemDao() {
        return getInstance(SharePointListItemDaoImpl.class);
    }

    public SharePointListItemFieldDao getSharePointListItemFieldDao() {
        return getInstance(SharePointListItemFieldDaoImpl.class);
    }

    public SharePointListItemDriveItemDao getSharePointListItemDriveItemDao() {
        return getInstance(SharePointListItemDriveItemDaoImpl.class);
    }

    public SharePointSiteDriveDao getSharePointSiteDriveDao() {
        return getInstance(SharePointSiteDriveDaoImpl.class);
    }

    public SharePointListItemAttachmentDao getSharePointListItemAttachmentDao() {
        return getInstance(SharePointListItemAttachmentDaoImpl.class);
    }

    public SharePointSiteUserDao getSharePointSiteUserDao() {
        return getInstance(SharePointSiteUserDaoImpl.class);
    }

    public SharePointListItemCommentDao getSharePointListItemCommentDao() {
        return getInstance(SharePointListItemCommentDaoImpl.class);
    }

}
