/*
 * Starts the select set chain by adding the id to the empty default.
 */
package com.company.office365.sharepoint.gate;

public interface SharePointEntityGate<T> extends SharePointGate<T> {
    String FIELD_NAME_ID = "id";

    @Override
    default void initSelectFieldSet() {
        SharePointGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_ID);
    }
}
