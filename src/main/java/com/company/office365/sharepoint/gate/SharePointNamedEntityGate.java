/*
 * Adds name to whatever select fields SharePointEntityGate sets up, for entity gates whose items
 * carry a name.
 */
package com.company.office365.sharepoint.gate;

public interface SharePointNamedEntityGate<T> extends SharePointEntityGate<T> {

    @Override
    default void initSelectFieldSet() {
        SharePointEntityGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet("name");
    }
}
