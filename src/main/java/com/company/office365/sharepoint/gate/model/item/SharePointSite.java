/*
 * Serializable view of a Microsoft Graph Site built on BaseItem that also keeps the Site object it
 * came from. The copying constructor takes the shared item fields, display name, root flag and
 * drive id, and stores an owner string built by SharePointUtils. The three owner getters parse
 * email, id and display name back out of that string through SharePointUtils. Template, language,
 * parent, depth and size are not taken from Graph and stay empty until their setters are called.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.Site;

import java.util.Objects;

public class SharePointSite extends BaseItem {

    private static final long serialVersionUID = 316379270552069958L;

    public SharePointSite() {
    }

    public SharePointSite(Site site) {
        id = site.id;
        oDataType = site.oDataType;
        name = site.name;
        description = site.description;
        createdDateTime = site.createdDateTime;
        lastModifiedDateTime = site.lastModifiedDateTime;
        webUrl = site.webUrl;
        createdBy = site.createdBy;

        id = site.id;
        setDisplayName(site.displayName);
        // Only the presence of the root facet is kept, as a flag.
        setRoot(Objects.nonNull(site.root));
        // Without a drive, driveId stays null.
        if (Objects.nonNull(site.drive)) {
            setDriveId(site.drive.id);
        }
        setOwnerInfo(SharePointUtils.getSiteOwnerInfo(site));
        // The very Site instance is kept, not a copy. There is no setter, so only this constructor
        // fills it, and the no-argument constructor leaves it null.
        this.site = site;
    }

    private Site site;

    /**
     * Defaults to true for every instance, whichever constructor is used.
     */
    private boolean active = true;

    private boolean root;

    private String driveId;

    private Long size;

    private String ownerInfo;

    private String webTemplate;

    private Integer language;

    private String parentId;

    /**
     * Primitive, so it is 0 until setTreeDepth is called.
     */
    private int treeDepth;

    private String displayName;

    public Site getSite() {
        return site;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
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

    public String getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(String ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public String getWebTemplate() {
        return webTemplate;
    }

    public void setWebTemplate(String webTemplate) {
        this.webTemplate = webTemplate;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getTreeDepth() {
        return treeDepth;
    }

    public void setTreeDepth(int treeDepth) {
        this.treeDepth = treeDepth;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Reads ownerInfo on each call, so setOwnerInfo changes the result of all three owner getters.
     */
    public String getOwnerInfoEmail() {
        return SharePointUtils.getSiteOwnerInfoEmail(getOwnerInfo());
    }

    public String getOwnerInfoId() {
        return SharePointUtils.getSiteOwnerInfoId(getOwnerInfo());
    }

    public String getOwnerInfoDisplayName() {
        return SharePointUtils.getSiteOwnerInfoDisplayName(getOwnerInfo());
    }

}
