/*
 * Pairs a list with its set of SPListField fields; both are fixed at construction.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.microsoft.graph.models.extensions.List;

import java.util.Set;

public class ListCreatingResult {

    /**
     * This List is the Microsoft Graph model type imported above, not java.util.List.
     */
    private final List list;
    private final Set<SPListField> fieldSet;

    public ListCreatingResult(List list, Set<SPListField> fields) {
        this.list = list;
        this.fieldSet = fields;
    }

    public List getList() {
        return list;
    }

    public Set<SPListField> getFields() {
        return fieldSet;
    }
}
