/*
 * Immutable descriptor of one list item comment, whose id also serves as its additional-data id;
 * equality and hashing use id, type and text only.
 */
package com.company.office365.sharepoint.data;

import java.util.Objects;

/**
 * Service class to describe a list item comment: its id, type and text, and the whole comment as
 * JSON.
 */
public class SharePointListItemCommentDescriptor implements SharePointListItemAdditionalDataDescriptor {
    private final String id;
    private final String type;
    private final String text;
    /**
     * The whole comment as JSON; it is kept alongside the other fields but plays no part in equals
     * or hashCode.
     */
    private final String fullData;

    public SharePointListItemCommentDescriptor(String id, String type, String text, String fullData) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.fullData = fullData;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getFullData() {
        return fullData;
    }

    @Override
    public String getListItemAdditionalDataId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SharePointListItemCommentDescriptor that = (SharePointListItemCommentDescriptor) o;
        // Two comments with the same id, type and text are equal even when their JSON differs.
        return Objects.equals(id, that.id) &&
                Objects.equals(type, that.type) &&
                Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal descriptors hash alike in sets and maps.
        return Objects.hash(id, type, text);
    }
}
