/*
 * Declares site operations that work on site URLs: reading site info as a string, creating a
 * top-level site and creating a subsite. Shorter createSite overloads chain down to the full one
 * and fill the missing arguments with fixed defaults. The createSubSite overload without the flag
 * always asks for unique permissions.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.data.SiteCreationResult;

public interface SharePointApiSiteGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>> {
    String getSiteInfoAsString(String siteUrl);


    /**
     * The full form; both shorter overloads end here, and it returns a SiteCreationResult rather
     * than a plain string.
     */
    SiteCreationResult createSite(String url,
                                  String title,
                                  String description,
                                  String webTemplate,
                                  Integer language,
                                  String owner,
                                  String classification,
                                  String siteDesignId,
                                  String webTemplateExtensionId,
                                  boolean shareByEmailEnabled);

    default SiteCreationResult createSite(String url,
                                          String title,
                                          String description,
                                          String webTemplate,
                                          Integer language,
                                          String owner) {
        // The owner is passed with no classification, site design id or web template extension id,
        // and sharing by email is turned off.
        return createSite(url, title, description, webTemplate, language, owner, null, null, null, false);
    }

    /**
     * Chains through the six-argument overload. For example, createSite(u, t, d, w, 1033) becomes
     * createSite(u, t, d, w, 1033, null, null, null, null, false), so no owner is set either.
     */
    default SiteCreationResult createSite(String url,
                                          String title,
                                          String description,
                                          String webTemplate,
                                          Integer language) {
        return createSite(url, title, description, webTemplate, language, null);
    }

    /**
     * Unlike site creation, this returns a plain string.
     */
    String createSubSite(String parentSiteUrl,
                         String subSiteUrl,
                         String title,
                         String description,
                         String webTemplate,
                         Integer language,
                         boolean uniquePermissions);

    /**
     * Always passes true for uniquePermissions, so a subsite made through this overload never
     * inherits its parent's permissions.
     */
    default String createSubSite(String parentSiteUrl,
                                 String subSiteUrl,
                                 String title,
                                 String description,
                                 String webTemplate,
                                 Integer language) {
        return createSubSite(parentSiteUrl, subSiteUrl, title, description, webTemplate, language, true);
    }


}
