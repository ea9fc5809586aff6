/*
 * A gate over Graph List items, bound to a SharePoint session factory; its constructor only passes
 * that factory to the base gate.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListGate2;
import com.microsoft.graph.models.extensions.List;

public class SharePointListGate2Impl extends AbstractOffice365Gate<List> implements SharePointListGate2 {

    public SharePointListGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }





}
