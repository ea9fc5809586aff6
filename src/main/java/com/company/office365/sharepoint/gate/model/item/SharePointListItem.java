/*
 * Serializable view of a Microsoft Graph ListItem built on BaseItem. The copying constructor takes
 * the shared item fields and the content type, derives a size and an attachment flag, and asks
 * SharePointUtils to turn the item's fields into a map of field descriptors keyed by string. The
 * document-library flag and the creator's user name are not derived from the item. Callers set
 * them, and getCreatedByUserName falls back to the Graph creator when no name was set.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.ContentTypeInfo;
import com.microsoft.graph.models.extensions.ListItem;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class SharePointListItem extends BaseItem {

    private static final long serialVersionUID = 1453384465362408064L;

    public SharePointListItem() {
    }

    public SharePointListItem(ListItem listItem) {
        id = listItem.id;
        oDataType = listItem.oDataType;
        name = listItem.name;
        description = listItem.description;
        createdDateTime = listItem.createdDateTime;
        lastModifiedDateTime = listItem.lastModifiedDateTime;
        webUrl = listItem.webUrl;
        createdBy = listItem.createdBy;
        setContentTypeInfo(listItem.contentType);

        // Size and attachments are set before the fields map, but all three read only the Graph
        // item, not each other.
        initSizeField(listItem);
        initAttachmentField(listItem);

        setFields(SharePointUtils.getListItemFields(listItem));
        seteTag(listItem.eTag);
    }

    /**
     * Uses the drive item's size when one exists. Otherwise estimates it as twice the length of
     * the item's JSON; for example, 1,500 bytes of JSON give 3,000. The estimate grows with every
     * field the item carries.
     */
    private void initSizeField(ListItem listItem) {
        if (Objects.nonNull(listItem.driveItem)) {
            setSize(listItem.driveItem.size);
        } else {
            setSize(String.valueOf(listItem.getRawObject()).getBytes(StandardCharsets.UTF_8).length * 2L);
        }
    }

    private void initAttachmentField(ListItem listItem) {
        // The flag comes from the Graph item through SharePointUtils.isAttachments, not from the
        // fields map.
        this.attachments = SharePointUtils.isAttachments(listItem);
    }

    private ContentTypeInfo contentTypeInfo;

    /**
     * Primitive, so it is 0 until set; the copying constructor always sets it, either from the
     * drive item or as an estimate.
     */
    private long size;

    private Map<String, SharePointListItemFieldDescriptor> fields;

    private boolean attachments;

    /**
     * Never set by either constructor, so it is false until setDocumentLibrary is called.
     */
    private boolean documentLibrary;

    private String eTag;

    private String createdByUserName;


    public ContentTypeInfo getContentTypeInfo() {
        return contentTypeInfo;
    }

    public void setContentTypeInfo(ContentTypeInfo contentTypeInfo) {
        this.contentTypeInfo = contentTypeInfo;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Map<String, SharePointListItemFieldDescriptor> getFields() {
        return fields;
    }

    public void setFields(Map<String, SharePointListItemFieldDescriptor> fields) {
        this.fields = fields;
    }

    public boolean isAttachments() {
        return attachments;
    }

    public void setAttachments(boolean attachments) {
        this.attachments = attachments;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * Falls back to the display name of the user who created the item.
     */
    public String getCreatedByUserName() {
        // An explicitly set name always wins. Otherwise the creator's display name is used only
        // when both createdBy and its user are present, and null is returned if either is missing.
        return Objects.nonNull(createdByUserName) || Objects.isNull(createdBy) || Objects.isNull(createdBy.user)
                ? createdByUserName : createdBy.user.displayName;
    }

    public void setCreatedByUserName(String createdByUserName) {
        this.createdByUserName = createdByUserName;
    }

    public boolean isDocumentLibrary() {
        return documentLibrary;
    }

    public void setDocumentLibrary(boolean documentLibrary) {
        this.documentLibrary = documentLibrary;
    }

}
