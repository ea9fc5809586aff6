package com.company.product.libs.office365.services.graph.utils;

/**
 * Helpers for SharePoint Online host names.
 */
public final class SharePointUtils {

    private SharePointUtils() {
    }

    /**
     * The first label of the host, the tenant's name for a SharePoint host: "contoso" for
     * "contoso.sharepoint.com".
     */
    public static String getSharepointComPrefix(String host) {
        int labelEnd = host.indexOf('.');
        return labelEnd >= 0 ? host.substring(0, labelEnd) : host;
    }
}
