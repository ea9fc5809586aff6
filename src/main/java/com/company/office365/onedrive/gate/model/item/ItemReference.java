package com.company.office365.onedrive.gate.model.item;

import com.company.office365.onedrive.util.OneDriveUtil;

/**
 * A Microsoft Graph item reference: where an item is, such as the parent of a drive item (its
 * drive, its id and path) or the content type a content type is inherited from (its site).
 */
public class ItemReference {

    private String driveId;
    private String driveType;
    private String id;
    private String name;
    private String path;
    private String siteId;

    /**
     * The item reference of the Graph SDK's model (as a content type holds it) as this model; null
     * for null.
     */
    public static ItemReference from(com.microsoft.graph.models.extensions.ItemReference itemReference) {
        return OneDriveUtil.fromGraphObject(itemReference, ItemReference.class);
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
