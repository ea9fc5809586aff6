package com.company.office365.onedrive.gate.model.item;

import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.gate.model.item.Identity;

import java.util.Date;

/**
 * A Microsoft Graph drive (an item of "drives"), such as the document library of a site.
 */
public class Drive {

    private String id;
    private String name;
    private String description;
    private String driveType;
    private String webUrl;
    private Date createdDateTime;
    private Date lastModifiedDateTime;
    private Identity owner;
    private Quota quota;

    /**
     * The drive of the Graph SDK's model (as a site or list holds it) as this model; null for null.
     */
    public static Drive from(com.microsoft.graph.models.extensions.Drive drive) {
        return OneDriveUtil.fromGraphObject(drive, Drive.class);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Date getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Date createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    /**
     * The user or group the drive belongs to.
     */
    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public Quota getQuota() {
        return quota;
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    /**
     * The storage of a drive, in bytes.
     */
    public static class Quota {

        private Long used;
        private Long total;

        public Long getUsed() {
            return used;
        }

        public void setUsed(Long used) {
            this.used = used;
        }

        public Long getTotal() {
            return total;
        }

        public void setTotal(Long total) {
            this.total = total;
        }
    }
}
