/*
 * Immutable carrier of four strings: a list item id, a name, a web URL and a content URL. The
 * constructor stores each one as given, with no null checks, and each getter returns its field
 * unchanged.
 */
package com.company.office365.sharepoint.handler.backup.data;

public class SharePointListItemAttachmentDescription {

    private final String listItemId;
    private final String name;
    private final String webUrl;
    private final String contentUrl;

    public SharePointListItemAttachmentDescription(String listItemId, String name, String webUrl, String contentUrl) {
        this.listItemId = listItemId;
        this.name = name;
        this.webUrl = webUrl;
        this.contentUrl = contentUrl;
    }

    public String getListItemId() {
        return listItemId;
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

}
