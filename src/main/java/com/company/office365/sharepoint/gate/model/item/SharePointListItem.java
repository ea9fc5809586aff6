package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.ContentTypeInfo;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.Map;
import java.util.Objects;

import org.springframework.util.SerializationUtils;

/**
 * List item model with a size, a flattened field map and an attachments flag derived from the
 * Graph item.
 */
public class SharePointListItem extends BaseItem {

    private static final long serialVersionUID = 1453384465362408064L;

    public SharePointListItem() {
    }

    public SharePointListItem(ListItem listItem) {
        setId(listItem.getId());
        setType(listItem.getType());
        setName(listItem.name);
        setDescription(listItem.description);
        setCreatedDateTime(listItem.createdDateTime);
        setLastModifiedDateTime(listItem.lastModifiedDateTime);
        setWebUrl(listItem.webUrl);
        setCreatedBy(listItem.createdBy);
        setContentTypeInfo(listItem.getContentType());

        initSizeField(listItem);
        initAttachmentField(listItem);

        setFields(SharePointUtils.getListItemFields(listItem));
        seteTag(listItem.eTag);
    }

    /**
     * Uses the drive item's size when one exists. Otherwise estimates it as twice the
     * Java-serialized length of the whole ListItem; for example, a 1,500-byte serialization gives
     * 3,000. The estimate grows with every field the item carries.
     */
    private void initSizeField(ListItem listItem) {
        if (Objects.nonNull(listItem.getDriveItem())) {
            setSize(listItem.getDriveItem().getSize());
        } else {
            setSize(SerializationUtils.serialize(listItem).length * 2L);
        }
    }

    private void initAttachmentField(ListItem listItem) {
        this.attachments = SharePointUtils.isAttachments(listItem);
    }

    private ContentTypeInfo contentTypeInfo;

    private long size;

    private Map<String, SharePointListItemFieldDescriptor> fields;

    private boolean attachments;

    /**
     * Never set by the constructor; stays false until setDocumentLibrary is called.
     */
    private boolean documentLibrary;

    private String eTag;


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

    public boolean isDocumentLibrary() {
        return documentLibrary;
    }

    public void setDocumentLibrary(boolean documentLibrary) {
        this.documentLibrary = documentLibrary;
    }

}
