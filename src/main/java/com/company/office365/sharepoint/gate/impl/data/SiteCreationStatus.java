package com.company.office365.sharepoint.gate.impl.data;

public enum SiteCreationStatus {

    SITE_SUCCESSFULLY_CREATED,

    NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL,

    NEED_TO_TRY_TO_WAIT,

    UNKNOWN_FAILURE;

    /**
     * Maps the status code: 2 means created, 1 means wait, 3 means try another URL; any other
     * value is UNKNOWN_FAILURE.
     */
    public static SiteCreationStatus siteStatusToSiteCreationStatus(int siteStatus) {
        return siteStatus == 2 ? SITE_SUCCESSFULLY_CREATED : siteStatus == 1 ? NEED_TO_TRY_TO_WAIT :
                siteStatus == 3 ? NEED_TO_TRY_TO_USE_ANOTHER_SITE_URL : UNKNOWN_FAILURE;
    }

}
