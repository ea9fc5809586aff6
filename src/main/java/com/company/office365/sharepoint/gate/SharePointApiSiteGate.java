package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.data.SiteCreationResult;

public interface SharePointApiSiteGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>> {
    String getSiteInfoAsString(String siteUrl);


    /**
     * Full form; the shorter overloads below all end up here.
     */
    SiteCreationResult createSite(String url,
                                  String title,
                                  String description,
                                  String webTemplate,
                                  Integer lcid,
                                  String ownerLogin,
                                  String ownerEmail,
                                  String secondaryOwnerLogin,
                                  String secondaryOwnerEmail,
                                  boolean ownersAdditionEnabled);

    default SiteCreationResult createSite(String url,
                                          String title,
                                          String description,
                                          String webTemplate,
                                          Integer lcid,
                                          String owner) {
        // The single owner is passed only as a login. There are no emails and no secondary owner,
        // and owner addition is turned off.
        return createSite(url, title, description, webTemplate, lcid, owner, null, null, null, false);
    }

    default SiteCreationResult createSite(String url,
                                          String title,
                                          String description,
                                          String webTemplate,
                                          Integer lcid) {
        // Creates a site with no owner.
        return createSite(url, title, description, webTemplate, lcid, null);
    }

    /**
     * uniquePermissions decides whether the subsite keeps its own permissions.
     */
    String createSubSite(String parentSiteUrl,
                         String subSiteUrl,
                         String title,
                         String description,
                         String webTemplate,
                         Integer language,
                         boolean uniquePermissions);

    default String createSubSite(String parentSiteUrl,
                                 String subSiteUrl,
                                 String title,
                                 String description,
                                 String webTemplate,
                                 Integer language) {
        // By default the subsite gets unique permissions.
        return createSubSite(parentSiteUrl, subSiteUrl, title, description, webTemplate, language, true);
    }


}
