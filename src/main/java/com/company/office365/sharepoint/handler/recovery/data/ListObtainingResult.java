/*
 * Extends the item result with a set of SPListField fields, so one object carries the list's ids,
 * names, web URL, created flag and fields.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.company.office365.sharepoint.pojo.list.field.SPListField;

import java.util.Set;

public class ListObtainingResult extends ItemObtainingResult {

    private final Set<SPListField> fieldSet;

    public ListObtainingResult(
            final String sourceItemId,
            final String actualItemId,
            final String name,
            final String displayName,
            final String webUrl,
            final boolean created,
            final Set<SPListField> fieldSet
    ) {
        // The six item values go to ItemObtainingResult; only the field set is kept here.
        super(sourceItemId, actualItemId, name, displayName, webUrl, created);
        this.fieldSet = fieldSet;
    }

    public Set<SPListField> getFieldSet() {
        return fieldSet;
    }
}
