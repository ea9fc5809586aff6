/*
 * Gate for the users of a SharePoint site; implementations must accept a session factory and a
 * parent site row.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;

public interface SharePointSiteUserGate extends ItemGate<SharePointSiteUser> {

    @Override
    void setSessionFactory(SessionFactory<?, ?> sessionFactory);

    /**
     * Stores the site row an implementation uses as its parent.
     */
    void setParent(SharePointSiteRow parent);

}
