/*
 * A gate over Graph ContentType items that only passes the SharePoint session factory to the base
 * gate constructor.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListContentTypeGate2;
import com.microsoft.graph.models.extensions.ContentType;

/**
 * Gate over Graph ContentType items, bound to a SharePoint session factory.
 */
public class SharePointListContentTypeGate2Impl extends AbstractOffice365Gate<ContentType> implements SharePointListContentTypeGate2 {

    public SharePointListContentTypeGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }





}
