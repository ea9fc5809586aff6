/*
 * Immutable holder for a list item comment. The id and text are stored directly, and the type
 * string is wrapped in a nested object kept in the __metadata field; the one constructor sets all
 * three without any checks.
 */
package com.company.office365.sharepoint.gate.impl.data;

public class ListItemCommentData {

    private final String id;
    private final __metadata __metadata;
    private final String text;

    private static class __metadata {
        private final String type;

        public __metadata(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public ListItemCommentData(String id, String type, String text) {
        this.id = id;
        this.__metadata = new __metadata(type);
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public __metadata get__metadata() {
        return __metadata;
    }

    public String getText() {
        return text;
    }

}
