/*
 * Immutable result of a site creation, made of a status and an optional site id; passing only an
 * id implies SITE_SUCCESSFULLY_CREATED.
 */
package com.company.office365.sharepoint.gate.data;

import com.company.office365.sharepoint.gate.impl.data.SiteCreationStatus;

public class SiteCreationResult {

    private final SiteCreationStatus siteCreationStatus;

    private final String siteId;

    public SiteCreationResult(SiteCreationStatus siteCreationStatus, String siteId) {

        this.siteCreationStatus = siteCreationStatus;
        this.siteId = siteId;
    }

    public SiteCreationResult(String siteId) {
        this(SiteCreationStatus.SITE_SUCCESSFULLY_CREATED, siteId);
    }

    public SiteCreationResult(SiteCreationStatus siteCreationStatus) {
        // Used when there is no id to report, so getSiteId then returns null.
        this(siteCreationStatus, null);
    }

    public SiteCreationStatus getSiteCreationStatus() {
        return siteCreationStatus;
    }

    public String getSiteId() {
        return siteId;
    }

}
