/*
 * Pulls individual properties out of a SharePoint site information response. Its "d" object holds
 * site properties and, for site creation responses, a nested "Create" object with status, URL and
 * id. Most properties have an overload taking the already extracted map, so a caller reading
 * several values decodes the JSON once. A second overload takes the raw string and parses it again
 * on every call. Lookups ignore key case and throw when a present map lacks the key, while a null
 * map gives null.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.util.StringUtils;

import java.util.Map;
import java.util.Objects;

public final class SharePointApiSiteInfoParser extends SharePointApiDataParser {

    private SharePointApiSiteInfoParser() {
        //to avoid instantiation
    }

    public static Map<?, ?> getSharePointSiteInfoMap(String siteInfo) {
        return getDMap(siteInfo);
    }

    /**
     * Null when the response has no "d" object. The "Create" key is matched case-sensitively, and
     * a missing key also gives null rather than an exception.
     */
    public static Map<?, ?> getSharePointSiteCreationMap(String siteInfo) {
        Map<?, ?> sharePointSiteCreationMap = null;
        Map<?, ?> sharePointSiteInfoMap = getSharePointSiteInfoMap(siteInfo);
        if (Objects.nonNull(sharePointSiteInfoMap)) {
            sharePointSiteCreationMap = (Map<?, ?>) sharePointSiteInfoMap.get("Create");
        }
        return sharePointSiteCreationMap;
    }

    public static String getSharePointSiteInfoId(Map<?, ?> sharePointSiteInfoMap) {
        return (String) getMapValue(sharePointSiteInfoMap, "Id");
    }

    public static String getSharePointSiteInfoId(String siteInfo) {
        return getSharePointSiteInfoId(getSharePointSiteInfoMap(siteInfo));
    }

    public static String getSharePointSiteInfoServerRelativeUrl(Map<?, ?> sharePointSiteInfoMap) {
        return (String) getMapValue(sharePointSiteInfoMap, "ServerRelativeUrl");
    }

    public static String getSharePointSiteTitle(Map<?, ?> sharePointSiteInfoMap) {
        return (String) getMapValue(sharePointSiteInfoMap, "Title");
    }

    public static String getSharePointSiteDescription(Map<?, ?> sharePointSiteInfoMap) {
        return (String) getMapValue(sharePointSiteInfoMap, "Description");
    }

    public static String getSharePointSiteWebTemplate(Map<?, ?> sharePointSiteInfoMap) {
        return (String) getMapValue(sharePointSiteInfoMap, "WebTemplate");
    }

    /**
     * Cast directly, so the JSON reader must have produced an Integer for this number.
     */
    public static Integer getSharePointSiteConfiguration(Map<?, ?> sharePointSiteInfoMap) {
        return (Integer) getMapValue(sharePointSiteInfoMap, "Configuration");
    }

    /**
     * Joins template and configuration with '#', so WebTemplate "SITE" with Configuration 2 gives
     * "SITE#2"; a null configuration prints as "null".
     */
    public static String getSharePointSiteWebTemplateName(Map<?, ?> sharePointSiteInfoMap) {
        return String.format("%s#%d", getSharePointSiteWebTemplate(sharePointSiteInfoMap), getSharePointSiteConfiguration(sharePointSiteInfoMap));
    }

    public static Integer getSharePointSiteLanguage(Map<?, ?> sharePointSiteInfoMap) {
        return (Integer) getMapValue(sharePointSiteInfoMap, "Language");
    }

    /**
     * Does nothing when StringUtils.notEmpty rejects siteInfo. Otherwise it parses the string once
     * and sets both the language and the combined template name on the given site.
     */
    public static void setSharePointSiteInfoParams(SharePointSite sharePointSite, String siteInfo) {
        if (StringUtils.notEmpty(siteInfo)) {
            Map<?, ?> sharePointSiteInfoMap = getSharePointSiteInfoMap(siteInfo);
            sharePointSite.setLanguage(getSharePointSiteLanguage(sharePointSiteInfoMap));
            sharePointSite.setWebTemplate(getSharePointSiteWebTemplateName(sharePointSiteInfoMap));
        }
    }

    /**
     * Returns the raw status number from the "Create" object without interpreting it.
     */
    public static Integer getSharePointSiteCreationSiteStatus(Map<?, ?> sharePointSiteCreationMap) {
        return (Integer) getMapValue(sharePointSiteCreationMap, "SiteStatus");
    }

    public static Integer getSharePointSiteCreationSiteStatus(String siteInfo) {
        return getSharePointSiteCreationSiteStatus(getSharePointSiteCreationMap(siteInfo));
    }

    public static String getSharePointSiteCreationSiteUrl(Map<?, ?> sharePointSiteCreationMap) {
        return (String) getMapValue(sharePointSiteCreationMap, "SiteUrl");
    }

    public static String getSharePointSiteCreationSiteUrl(String siteInfo) {
        return getSharePointSiteCreationSiteUrl(getSharePointSiteCreationMap(siteInfo));
    }

    public static String getSharePointSiteCreationSiteId(Map<?, ?> sharePointSiteCreationMap) {
        return (String) getMapValue(sharePointSiteCreationMap, "SiteId");
    }

    public static String getSharePointSiteCreationSiteId(String siteInfo) {
        return getSharePointSiteCreationSiteId(getSharePointSiteCreationMap(siteInfo));
    }
}
