/*
 * Binds the Office 365 gate base to the Site model type by handing the SharePoint session factory
 * to the base constructor, and adds nothing else.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointSiteGate2;
import com.microsoft.graph.models.extensions.Site;

public class SharePointSiteGate2Impl  extends AbstractOffice365Gate<Site>
    implements SharePointSiteGate2 {

  public SharePointSiteGate2Impl(SharePointSessionFactory<?,?> sessionFactory) {
    super(sessionFactory);
  }

}
