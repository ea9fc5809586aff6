/*
 * Combines a site result and a list result and exposes their values through flat getters. Site ids
 * and the web URL are read from the site part; list ids, display name, created flag and fields are
 * read from the list part. Nothing is copied, and each getter delegates on every call.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.company.office365.sharepoint.pojo.list.field.SPListField;

import java.util.Set;

public class SiteAndListObtainingResult {

    /**
     * Both parts are dereferenced without null checks, so a null part makes its getters throw
     * NullPointerException.
     */
    private final ItemObtainingResult siteObtainingResult;
    private final ListObtainingResult listObtainingResult;

    public SiteAndListObtainingResult(
            final ItemObtainingResult siteObtainingResult,
            final ListObtainingResult listObtainingResult
    ) {
        this.siteObtainingResult = siteObtainingResult;
        this.listObtainingResult = listObtainingResult;
    }

    public String getSourceExternalSiteId() {
        return siteObtainingResult.getSourceItemId();
    }

    public String getActualExternalSiteId() {
        return siteObtainingResult.getActualItemId();
    }

    public String getSiteWebUrl() {
        return siteObtainingResult.getWebUrl();
    }

    public String getSourceExternalListId() {
        return listObtainingResult.getSourceItemId();
    }

    public String getActualExternalListId() {
        return listObtainingResult.getActualItemId();
    }

    public String getListDisplayName() {
        return listObtainingResult.getDisplayName();
    }

    public boolean isListCreated() {
        return listObtainingResult.isCreated();
    }

    public Set<SPListField> getFieldSet() {
        return listObtainingResult.getFieldSet();
    }
}
