/*
 * Gate over Graph BaseResponse items, bound to a SharePoint session factory; it only passes that
 * factory to the base gate constructor.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointFileSystemGate2;

public class SharePointFileSystemGate2Impl extends AbstractOffice365Gate<BaseResponse> implements SharePointFileSystemGate2 {

    public SharePointFileSystemGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

}
