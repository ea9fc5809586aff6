/*
 * Gate for the items of a SharePoint list: it selects contentType, fields and driveItem, expands
 * fields and driveItem, and wraps SharePointUtils calls for reading, creating and patching items.
 * Reads go through the inherited error handlers: getListItem uses handleErrorIgnoringItemNotFound,
 * while getListItemFields uses handleError and then turns the fetched item into a map of field
 * descriptors. Create and patch call SharePointUtils with no gate error handler around them.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SharePointListItemGate extends SharePointBaseItemGate<SharePointListItem>,
        SharePointDataGate<ListItem, SharePointListItem> {

    String FIELD_NAME_FIELDS = "fields";

    String FIELD_NAME_DRIVE_ITEM = "driveItem";


    @Override
    default void initSelectFieldSet() {
        // Base item fields come first; fields and driveItem are both selected here and expanded in
        // initExpandFieldSet.
        SharePointBaseItemGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet("contentType");
        addFieldToSelectFieldSet(FIELD_NAME_FIELDS);
        addFieldToSelectFieldSet(FIELD_NAME_DRIVE_ITEM);
    }

    @Override
    default void initExpandFieldSet() {
        SharePointBaseItemGate.super.initExpandFieldSet();
        addFieldToExpandFieldSet(FIELD_NAME_FIELDS);
        addFieldToExpandFieldSet(FIELD_NAME_DRIVE_ITEM);
    }

    /**
     * Takes whether the list is a document library; how the select and expand sets change is left
     * to implementations.
     */
    void setUpSelectAndExpandFields(boolean documentLibrary);

    default ListItem getListItem(String siteId, String listId, String listItemId) {
        // An item-not-found error is handled inside handleErrorIgnoringItemNotFound instead of
        // reaching the caller; the gate's own select and expand sets are not passed to this
        // lookup.
        return handleErrorIgnoringItemNotFound(() -> SharePointUtils.getListItem(siteId, listId, listItemId));
    }

    default ListItem getListItem(String siteId, String listId, String eid, Set<String> selectFields) {
        // Same as the three-id lookup but with an explicit select set, passed on to
        // SharePointUtils unchanged.
        return handleErrorIgnoringItemNotFound(() -> SharePointUtils.getListItem(siteId, listId, eid, selectFields));
    }

    default Map<String, SharePointListItemFieldDescriptor> getListItemFields(String siteId,
                                                                             String listId,
                                                                             String listItemId,
                                                                             List<SPListField> fieldSet) {
        // Uses handleError rather than the item-not-found variant, so a missing item is treated
        // like any other error before the fields are converted.
        return SharePointUtils.getListItemFields(handleError(() -> SharePointUtils.getListItem(siteId, listId, listItemId)));
    }

    default ListItem createListItem(String siteId, String listId, ListItem listItem) {
        // No gate error handler wraps this call, so whatever SharePointUtils.createListItem does
        // on failure reaches the caller.
        return SharePointUtils.createListItem(siteId, listId, listItem);
    }

    default LinkedHashMap<String, Object> patchListItemFields(String siteId,
                                                              String listId,
                                                              String listItemId,
                                                              LinkedHashMap<String, Object> fieldValueSet) {
        // Sends only the given field values, in the map's insertion order; the returned map is
        // whatever SharePointUtils yields.
        return SharePointUtils.patchListItemFields(siteId, listId, listItemId, fieldValueSet);
    }

    /**
     * Supplies the column definitions an implementation works with.
     */
    void setColumnDefinitions(List<SharePointColumnDefinition> columnDefinitions);

}
