/*
 * Turns an integer site status code from SharePointUtils into one of four outcomes of a site
 * creation attempt.
 */
package com.company.office365.sharepoint.gate.impl.data;

import com.company.office365.sharepoint.util.SharePointUtils;

public enum SiteCreationStatus {

    SITE_SUCCESSFULLY_CREATED,

    NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL,

    NEED_TO_TRY_TO_WAIT,

    UNKNOWN_FAILURE;

    /**
     * Tests good, then please-wait, then fatal error; any other code becomes UNKNOWN_FAILURE.
     */
    public static SiteCreationStatus siteStatusToSiteCreationStatus(int siteStatus) {
        return siteStatus == SharePointUtils.SITE_CREATION_STATUS_GOOD ? SITE_SUCCESSFULLY_CREATED : siteStatus == SharePointUtils.SITE_CREATION_STATUS_PLEASE_WAIT ? NEED_TO_TRY_TO_WAIT :
                siteStatus == SharePointUtils.SITE_CREATION_STATUS_FATAL_ERROR ? NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL : UNKNOWN_FAILURE;
    }

}
