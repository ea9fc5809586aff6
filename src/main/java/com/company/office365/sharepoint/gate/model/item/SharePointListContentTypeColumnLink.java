package com.company.office365.sharepoint.gate.model.item;

import com.microsoft.graph.models.extensions.ColumnLink;

/**
 * A column linked to a content type: the column's id and name. Stored as JSON with its content
 * type.
 */
public class SharePointListContentTypeColumnLink {

    private String id;
    private String name;

    public SharePointListContentTypeColumnLink() {
    }

    public SharePointListContentTypeColumnLink(ColumnLink columnLink) {
        this.id = columnLink.id;
        this.name = columnLink.name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
