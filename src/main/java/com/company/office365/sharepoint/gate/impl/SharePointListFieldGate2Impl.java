/*
 * A gate over Graph FieldValueSet items that only passes the SharePoint session factory to the
 * base gate constructor.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListFieldGate2;
import com.microsoft.graph.models.extensions.FieldValueSet;

/**
 * Gate over Graph FieldValueSet items, bound to a SharePoint session factory.
 */
public class SharePointListFieldGate2Impl extends AbstractOffice365Gate<FieldValueSet> implements SharePointListFieldGate2 {

    public SharePointListFieldGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }



}
