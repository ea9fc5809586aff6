/*
 * Serializable view of a Microsoft Graph List built on BaseItem. The copying constructor takes the
 * shared item fields, the display name and the list info, and turns the presence of the system
 * facet into a flag. It also reduces the list's drive to its id, and that id alone decides whether
 * the list counts as a document library. newList goes the other way, building a Graph List that
 * carries only name, display name, description and list info.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.onedrive.gate.model.item.Drive;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.List;
import com.microsoft.graph.models.extensions.ListInfo;

import java.util.Objects;

public class SharePointList extends BaseItem {

    private static final long serialVersionUID = 478925387328860157L;

    public SharePointList() {
    }

    public SharePointList(List list) {
        id = list.id;
        oDataType = list.oDataType;
        name = list.name;
        description = list.description;
        createdDateTime = list.createdDateTime;
        lastModifiedDateTime = list.lastModifiedDateTime;
        webUrl = list.webUrl;
        createdBy = list.createdBy;

        id = list.id;
        setDisplayName(list.displayName);
        setListInfo(list.list);
        // The content of the system facet is not kept, only whether Graph returned one.
        setSystem(Objects.nonNull(list.system));
        initDriveId(list);
    }

    /**
     * Leaves driveId null when Drive.from yields null, which makes isDocumentLibrary false.
     */
    private void initDriveId(List list) {
        String localDriveId = null;
        Drive drive = Drive.from(list.drive);
        if (Objects.nonNull(drive)) {
            localDriveId = drive.getId();
        }
        setDriveId(localDriveId);
    }

    private ListInfo listInfo;

    private boolean system;

    private String driveId;

    /**
     * Not filled by either constructor; stays null until setSize is called.
     */
    private Long size;

    private String siteWebUrl;

    private String displayName;

    public ListInfo getListInfo() {
        return listInfo;
    }

    public void setListInfo(ListInfo listInfo) {
        this.listInfo = listInfo;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public boolean isDocumentLibrary() {
        return Objects.nonNull(driveId);
    }

    public String getSiteWebUrl() {
        return siteWebUrl;
    }

    public void setSiteWebUrl(String siteWebUrl) {
        this.siteWebUrl = siteWebUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Id, dates, drive and the system flag are not copied into the result.
     */
    public List newList() {
        List list = new List();
        list.name = name;
        list.displayName = getDisplayName();
        list.description = description;
        list.list = getListInfo();
        return list;
    }

}
