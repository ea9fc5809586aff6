/*
 * Adds displayName to the base item select set, after the id and the shared item fields.
 */
package com.company.office365.sharepoint.gate;

public interface SharePointDisplayNameItemGate<T> extends SharePointBaseItemGate<T> {
    String FIELD_NAME_DISPLAY_NAME = "displayName";

    @Override
    default void initSelectFieldSet() {
        SharePointBaseItemGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_DISPLAY_NAME);
    }
}
