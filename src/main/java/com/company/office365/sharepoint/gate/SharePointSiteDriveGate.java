/*
 * Gate for the drives of a SharePoint site: it adds drive to the data gate's select fields and
 * finds drives by name, first through the inherited field lookup and then by a lower-case
 * comparison of each drive's name.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Objects;

public interface SharePointSiteDriveGate extends SharePointDataGate<Drive, SharePointSiteDrive> {

    @Override
    default void initSelectFieldSet() {
        SharePointDataGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet("drive");
    }

    default List<SharePointSiteDrive> getSharePointSiteDriveListByName(String siteId, String name) {
        // The false flag is passed through to getItemListByFieldValue, which decides how the name
        // is matched.
        return getItemListByFieldValue(false, "name", name, siteId);
    }

    default SharePointSiteDrive getSharePointSiteDriveByName(String siteId, String name) {
        List<SharePointSiteDrive> sharePointSiteDrives = getSharePointSiteDriveListByName(siteId, name);
        // Re-filters with lower-cased names and takes the first hit, so a null or empty candidate
        // list gives null; a site drive whose getDrive() is null throws NullPointerException when
        // it is reached.
        return Objects.nonNull(sharePointSiteDrives) ? sharePointSiteDrives.stream()
                .filter(siteDrive -> Objects.equals(
                        StringUtils.lowerCase(siteDrive.getDrive().getName()), StringUtils.lowerCase(name)))
                .findFirst().orElse(null) : null;
    }

}
