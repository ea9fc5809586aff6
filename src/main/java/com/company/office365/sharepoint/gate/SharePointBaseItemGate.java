/*
 * Extends the entity select set, which holds only the id, with the name, description, SharePoint
 * ids, web URL, created and modified timestamps, and creator fields shared by item-like Graph
 * resources.
 */
package com.company.office365.sharepoint.gate;

public interface SharePointBaseItemGate<T> extends SharePointEntityGate<T> {
    String FIELD_NAME_SHARE_POINT_IDS = "sharepointIds";
    String FIELD_NAME_WEB_URL = "webUrl";
    String FIELD_NAME_CREATED_DATETIME = "createdDateTime";
    String FIELD_NAME_LAST_MODIFIED_DATETIME = "lastModifiedDateTime";
    String FIELD_NAME_CREATED_BY = "createdBy";

    @Override
    default void initSelectFieldSet() {
        // The parent adds the id first, so subtypes that call this get the id plus every field
        // below.
        SharePointEntityGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_NAME);
        addFieldToSelectFieldSet(FIELD_NAME_DESCRIPTION);
        addFieldToSelectFieldSet(FIELD_NAME_SHARE_POINT_IDS);
        addFieldToSelectFieldSet(FIELD_NAME_WEB_URL);
        addFieldToSelectFieldSet(FIELD_NAME_CREATED_DATETIME);
        addFieldToSelectFieldSet(FIELD_NAME_LAST_MODIFIED_DATETIME);
        addFieldToSelectFieldSet(FIELD_NAME_CREATED_BY);
    }
}
