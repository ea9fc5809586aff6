/*
 * Reads and creates the columns of a SharePoint list through Graph. The select set asks for the
 * id, the name and description fields, the hidden and read-only flags, and every typed column
 * facet such as text, number, lookup and choice. Column lists are read through the DataGate paging
 * helper, keyed by site id and list id.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.List;

public interface SharePointListColumnGate extends SharePointEntityGate<SharePointColumnDefinition>,
        SharePointDataGate<ColumnDefinition, SharePointColumnDefinition>{
    String FIELD_NAME_BOOLEAN = "boolean";
    String FIELD_NAME_CALCULATED = "calculated";
    String FIELD_NAME_CHOICE = "choice";
    String FIELD_NAME_COLUMN_GROUP = "columnGroup";
    String FIELD_NAME_CURRENCY = "currency";
    String FIELD_NAME_DATE_TIME = "dateTime";
    String FIELD_NAME_DEFAULT_VALUE = "defaultValue";
    String FIELD_NAME_DISPLAY_NAME = "displayName";
    String FIELD_NAME_ENFORCE_UNIQUE_VALUES = "enforceUniqueValues";
    String FIELD_NAME_INDEXED = "indexed";
    String FIELD_NAME_GEOLOCATION = "geolocation";
    String FIELD_NAME_LOOKUP = "lookup";
    String FIELD_NAME_NUMBER = "number";
    String FIELD_NAME_PERSON_OR_GROUP = "personOrGroup";
    String FIELD_NAME_REQUIRED = "required";
    String FIELD_NAME_TEXT = "text";

    @Override
    default void initSelectFieldSet() {
        // Starts with the id from the entity gate, then adds the general fields followed by one
        // field for each column type.
        SharePointEntityGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_NAME);
        addFieldToSelectFieldSet(FIELD_NAME_DISPLAY_NAME);
        addFieldToSelectFieldSet(FIELD_NAME_DESCRIPTION);
        addFieldToSelectFieldSet(FIELD_NAME_COLUMN_GROUP);
        addFieldToSelectFieldSet(FIELD_NAME_ENFORCE_UNIQUE_VALUES);
        addFieldToSelectFieldSet(FIELD_NAME_HIDDEN);
        addFieldToSelectFieldSet(FIELD_NAME_READ_ONLY);
        addFieldToSelectFieldSet(FIELD_NAME_REQUIRED);
        // Each typed facet such as boolean or lookup is requested so that a column's kind can be
        // read from whichever facet is filled in.
        addFieldToSelectFieldSet(FIELD_NAME_BOOLEAN);
        addFieldToSelectFieldSet(FIELD_NAME_CALCULATED);
        addFieldToSelectFieldSet(FIELD_NAME_CHOICE);
        addFieldToSelectFieldSet(FIELD_NAME_CURRENCY);
        addFieldToSelectFieldSet(FIELD_NAME_DATE_TIME);
        addFieldToSelectFieldSet(FIELD_NAME_DEFAULT_VALUE);
        addFieldToSelectFieldSet(FIELD_NAME_GEOLOCATION);
        addFieldToSelectFieldSet(FIELD_NAME_INDEXED);
        addFieldToSelectFieldSet(FIELD_NAME_LOOKUP);
        addFieldToSelectFieldSet(FIELD_NAME_NUMBER);
        addFieldToSelectFieldSet(FIELD_NAME_PERSON_OR_GROUP);
        addFieldToSelectFieldSet(FIELD_NAME_TEXT);
    }

    ColumnDefinition createColumn(String siteId, String listId, ColumnDefinition column);
    /**
     * Passes no extra ids, so the call becomes getAllItems(siteId, listId) and returns every
     * column of the list.
     */
    default List<SharePointColumnDefinition> getColumnDefinitions(String siteId, String listId) {
        return getFullSharePointListData(siteId, listId);
    }
}
