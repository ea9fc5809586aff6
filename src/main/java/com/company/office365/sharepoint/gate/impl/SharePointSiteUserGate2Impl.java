/*
 * Binds the Office 365 gate base to the SharePointSiteUser model type, handing the SharePoint
 * session factory to the base constructor; the class adds nothing beyond that constructor.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointSiteUserGate2;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;

public class SharePointSiteUserGate2Impl extends AbstractOffice365Gate<SharePointSiteUser>
    implements SharePointSiteUserGate2 {

  public SharePointSiteUserGate2Impl(SharePointSessionFactory<?,?> sessionFactory) {
    super(sessionFactory);
  }

}
