/*
 * Provides SharePoint gates on top of the OneDrive gate factory. Fifteen Spring-injected gates are
 * exposed through getters. setSessionFactory passes one session factory to all of them, so every
 * gate works against the same session. A second group of gate accessors, the ones ending in 2,
 * builds gates through the inherited getInstance from their implementation classes.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.impl.SharePointFileSystemGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListColumnGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListContentTypeGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListFieldGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListItemGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointListLinkGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointSiteGate2Impl;
import com.company.office365.sharepoint.gate.impl.SharePointSiteUserGate2Impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointGateFactory extends OneDriveGateFactory {
    /**
     * Each gate field below is set by Spring and given its session only by setSessionFactory, so
     * it should not be used before that call.
     */
    @Autowired
    private SharePointSiteGate sharePointSiteGate;
    @Autowired
    private SharePointListGate sharePointListGate;
    @Autowired
    private SharePointListItemGate sharePointListItemGate;
    @Autowired
    private SharePointListColumnGate sharePointListColumnGate;
    @Autowired
    private SharePointListContentTypeGate sharePointListContentTypeGate;
    @Autowired
    private SharePointListContentTypeColumnLinkGate sharePointListContentTypeColumnLinkGate;
    @Autowired
    private SharePointSiteDriveGate sharePointSiteDriveGate;
    @Autowired
    private SharePointListItemAttachmentGate sharePointListItemAttachmentGate;
    @Autowired
    private SharePointListItemCommentGate sharePointListItemCommentGate;
    @Autowired
    private SharePointApiGate sharePointApiGate;
    @Autowired
    private SharePointApiAccessTokenGate sharePointApiAccessTokenGate;
    @Autowired
    private SharePointApiXRequestDigestGate sharePointApiXRequestDigestGate;
    @Autowired
    private SharePointSiteUserGate sharePointSiteUserGate;
    @Autowired
    private SharePointApiSiteGate sharePointApiSiteGate;
    @Autowired
    private SharePointListViewGate sharePointListViewGate;


    /**
     * Returns the injected gate as is; it has a session only after setSessionFactory.
     */
    public SharePointSiteGate getSharePointSiteGate() {
        return sharePointSiteGate;
    }

    public SharePointListGate getSharePointListGate() {
        return sharePointListGate;
    }

    public SharePointListItemGate getSharePointListItemGate() {
        return sharePointListItemGate;
    }

    public SharePointListColumnGate getSharePointListColumnGate() {
        return sharePointListColumnGate;
    }

    public SharePointListContentTypeGate getSharePointListContentTypeGate() {
        return sharePointListContentTypeGate;
    }

    public SharePointListContentTypeColumnLinkGate getSharePointListContentTypeColumnLinkGate() {
        return sharePointListContentTypeColumnLinkGate;
    }

    public SharePointSiteDriveGate getSharePointSiteDriveGate() {
        return sharePointSiteDriveGate;
    }

    public SharePointListItemAttachmentGate getSharePointListItemAttachmentGate() {
        return sharePointListItemAttachmentGate;
    }

    public SharePointListItemCommentGate getSharePointListItemCommentGate() {
        return sharePointListItemCommentGate;
    }

    public SharePointApiGate getSharePointApiGate() {
        return sharePointApiGate;
    }

    public SharePointApiAccessTokenGate getSharePointApiAccessTokenGate() {
        return sharePointApiAccessTokenGate;
    }

    public SharePointApiXRequestDigestGate getSharePointApiXRequestDigestGate() {
        return sharePointApiXRequestDigestGate;
    }

    public SharePointSiteUserGate getSharePointSiteUserGate() {
        return sharePointSiteUserGate;
    }

    public SharePointApiSiteGate getSharePointApiSiteGate() {
        return sharePointApiSiteGate;
    }

    public SharePointListViewGate getSharePointListViewGate() {
        return sharePointListViewGate;
    }

    /**
     * The argument must be a SharePointSessionFactory. If it is not, the cast throws, but only
     * after the parent factory and the first seven gates have already been given the factory.
     */
    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        // The parent factory gets the session first, then the Graph-based gates that accept any
        // SessionFactory.
        super.setSessionFactory(sessionFactory);
        sharePointSiteGate.setSessionFactory(sessionFactory);
        sharePointListGate.setSessionFactory(sessionFactory);
        sharePointListItemGate.setSessionFactory(sessionFactory);
        sharePointListColumnGate.setSessionFactory(sessionFactory);
        sharePointListContentTypeGate.setSessionFactory(sessionFactory);
        sharePointListContentTypeColumnLinkGate.setSessionFactory(sessionFactory);
        sharePointSiteDriveGate.setSessionFactory(sessionFactory);
        // The remaining eight gates need the SharePoint-specific type, so the same object is cast
        // once and reused.
        SharePointSessionFactory<?, ?> ssf = (SharePointSessionFactory<?, ?>) sessionFactory;
        sharePointListItemAttachmentGate.setSessionFactory(ssf);
        sharePointListItemCommentGate.setSessionFactory(ssf);
        sharePointApiGate.setSessionFactory(ssf);
        sharePointApiAccessTokenGate.setSessionFactory(ssf);
        sharePointApiXRequestDigestGate.setSessionFactory(ssf);
        sharePointSiteUserGate.setSessionFactory(ssf);
        sharePointApiSiteGate.setSessionFactory(ssf);
        sharePointListViewGate.setSessionFactory(ssf);
    }

    /**
     * Unlike the injected gates, these are obtained through getInstance by implementation class
     * instead of being held in fields.
     */
    public SharePointListItemGate2 getSharePointListItemGate2() {
        return getInstance(SharePointListItemGate2Impl.class);
    }

    public SharePointSiteGate2 getSharePointSiteGate2() {
        return getInstance(SharePointSiteGate2Impl.class);
    }

    public SharePointListGate2 getSharePointListGate2() {
        return getInstance(SharePointListGate2Impl.class);
    }

    public SharePointListFieldGate2 getSharePointListFieldGate2() {
        return getInstance(SharePointListFieldGate2Impl.class);
    }

    public SharePointListColumnGate2 getSharePointListColumnGate2() {
        return getInstance(SharePointListColumnGate2Impl.class);
    }

    public SharePointListLinkGate2 getSharePointListLinkGate2() {
        return getInstance(SharePointListLinkGate2Impl.class);
    }

    public SharePointListContentTypeGate2 getSharePointListContentTypeGate2() {
        return getInstance(SharePointListContentTypeGate2Impl.class);
    }

    public SharePointSiteUserGate2 getSharePointSiteUserGate2() {
        return getInstance(SharePointSiteUserGate2Impl.class);
    }

    /**
     * Exposed through its interface, SharePointFileSystemGate2, even though getInstance is given
     * the implementation class.
     */
    public SharePointFileSystemGate2 getSharePointFileSystemGate2() {
        return getInstance(SharePointFileSystemGate2Impl.class);
    }


}
