/*
 * Serializable copy of a Microsoft Graph ContentType, built on ODataType. The copying constructor
 * takes the descriptive fields, converts the nullable hidden, read-only and sealed flags into
 * primitives, and wraps the inherited-from reference with ItemReference.from. Column links are not
 * part of the copy: callers attach them later with setColumnLinks, so they are null until then.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.onedrive.gate.model.item.ItemReference;
import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.CommonUtils;
import com.microsoft.graph.models.extensions.ContentType;
import com.microsoft.graph.models.extensions.ContentTypeOrder;

import java.util.List;

public class SharePointListContentType extends ODataType {

    /**
     * Fixed serialization ID; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -1306295758751264596L;

    public SharePointListContentType() {
    }

    /**
     * The content type must not be null, since its fields are read directly; id and OData type go
     * through the setters inherited from ODataType.
     */
    public SharePointListContentType(ContentType contentType) {
        setId(contentType.id);
        setType(contentType.oDataType);
        setName(contentType.name);
        setDescription(contentType.description);
        setGroup(contentType.group);
        setHidden(contentType.hidden);
        setReadOnly(contentType.readOnly);
        setSealed(contentType.sealed);
        setInheritedFrom(ItemReference.from(contentType.inheritedFrom));
        // Graph's order field is kept as contentTypeOrder, the same ContentTypeOrder instance
        // rather than a copy.
        setContentTypeOrder(contentType.order);
        setParentId(contentType.parentId);
    }

    private String name;
    private String description;
    private String group;
    /**
     * Primitive flags, so they never hold null; their setters accept Boolean and pass it through
     * CommonUtils.getPrimitiveBoolean.
     */
    private boolean hidden;
    private boolean readOnly;
    private boolean sealed;
    private ItemReference inheritedFrom;
    private ContentTypeOrder contentTypeOrder;
    /**
     * Stays null after either constructor until setColumnLinks is called; the list is stored as
     * given, not copied.
     */
    private List<SharePointListContentTypeColumnLink> columnLinks;
    /**
     * Taken from the content type's parentId as a plain string.
     */
    private String parentId;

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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = CommonUtils.getPrimitiveBoolean(hidden);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = CommonUtils.getPrimitiveBoolean(readOnly);
    }

    public boolean isSealed() {
        return sealed;
    }

    public void setSealed(Boolean sealed) {
        this.sealed = CommonUtils.getPrimitiveBoolean(sealed);
    }

    public ItemReference getInheritedFrom() {
        return inheritedFrom;
    }

    public void setInheritedFrom(ItemReference inheritedFrom) {
        this.inheritedFrom = inheritedFrom;
    }

    public ContentTypeOrder getContentTypeOrder() {
        return contentTypeOrder;
    }

    public void setContentTypeOrder(ContentTypeOrder contentTypeOrder) {
        this.contentTypeOrder = contentTypeOrder;
    }

    public List<SharePointListContentTypeColumnLink> getColumnLinks() {
        return columnLinks;
    }

    public void setColumnLinks(List<SharePointListContentTypeColumnLink> columnLinks) {
        this.columnLinks = columnLinks;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

}
