/*
 * Contract for list views addressed by site web URL and list display name: reading the default
 * visible field names and adding a field to the view, with a SharePoint session factory held
 * alongside.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.office365.sharepoint.data.SharePointSessionFactory;

import java.util.Set;

public interface SharePointListViewGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>> {

    Set<String> getDefaultVisibleFieldNames(String siteWebUrl, String listDisplayName);

    void addViewField(String siteWebUrl, String listDisplayName, String viewFieldName);
}
