/*
 * Immutable value holding an attachment's name, web URL and content URL, used as additional data
 * tied to a list item with the attachment name as its identifier. Equality, hashing and the string
 * form all use the three fields together.
 */
package com.company.office365.sharepoint.data;

import java.util.Objects;

/**
 * Service class to describe attachment data
 */
public class SharePointListItemAttachmentDescriptor implements SharePointListItemAdditionalDataDescriptor {
    private final String name;
    private final String webUrl;
    private final String contentUrl;

    public SharePointListItemAttachmentDescriptor(String name, String webUrl, String contentUrl) {
        this.name = name;
        this.webUrl = webUrl;
        this.contentUrl = contentUrl;
    }

    public String getName() {
        return name;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public String getListItemAdditionalDataId() {
        // The name doubles as the identifier, so two attachments with the same name share an id
        // even though equals still tells them apart by URL.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SharePointListItemAttachmentDescriptor that = (SharePointListItemAttachmentDescriptor) o;
        // Objects.equals lets any field be null, and the getClass check means an instance of a
        // subclass never equals this one.
        return Objects.equals(name, that.name) &&
                Objects.equals(webUrl, that.webUrl) &&
                Objects.equals(contentUrl, that.contentUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, webUrl, contentUrl);
    }

    @Override
    public String toString() {
        return "SharePointListItemAttachmentDescriptor{" +
                "name='" + name + '\'' +
                ", webUrl='" + webUrl + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                '}';
    }
}
