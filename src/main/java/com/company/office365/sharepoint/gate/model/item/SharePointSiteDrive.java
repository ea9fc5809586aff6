package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.onedrive.gate.model.item.Drive;

/**
 * A drive (document library) of a site: the site's and the drive's external ids, the drive's name,
 * and the internal id of the drive row once the drive is backed up.
 */
public class SharePointSiteDrive {

    private String siteId;
    private String driveId;
    private String name;
    private String rowDriveId;
    private Drive drive;

    public SharePointSiteDrive() {
    }

    public SharePointSiteDrive(String siteId, Drive drive) {
        this.siteId = siteId;
        this.drive = drive;
        this.driveId = drive.getId();
        this.name = drive.getName();
    }

    public SharePointSiteDrive(String siteId, com.microsoft.graph.models.extensions.Drive drive) {
        this.siteId = siteId;
        this.driveId = drive.id;
        this.name = drive.name;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getName() {
        return name;
    }

    public String getRowDriveId() {
        return rowDriveId;
    }

    public void setRowDriveId(String rowDriveId) {
        this.rowDriveId = rowDriveId;
    }

    public Drive getDrive() {
        return drive;
    }
}
