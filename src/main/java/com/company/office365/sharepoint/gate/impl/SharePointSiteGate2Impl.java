package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointSiteGate2;
import com.microsoft.graph.models.extensions.Site;

public class SharePointSiteGate2Impl  extends AbstractOffice365Gate<Site>
    implements SharePointSiteGate2 {

  /**
   * The raw cast lets the wildcard-typed SharePoint factory reach the generic base constructor.
   * The unchecked warning is suppressed above it.
   */
  public SharePointSiteGate2Impl(SharePointSessionFactory<?,?> sessionFactory) {
    //noinspection unchecked
    super((SessionFactory) sessionFactory);
  }

}
