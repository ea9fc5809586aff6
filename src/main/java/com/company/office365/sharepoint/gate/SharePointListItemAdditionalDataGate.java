/*
 * Generic contract for extra data attached to a list item: reading its descriptors, deleting one
 * entry and adding one entry. Each operation names the item by site web URL, list display name and
 * item id.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.product.row.Row;

import java.util.Set;

/**
 * D fixes the descriptor type returned by reads and R the row type consumed by adds; the
 * attachment and comment gates each bind both.
 */
public interface SharePointListItemAdditionalDataGate<D extends SharePointListItemAdditionalDataDescriptor,
        R extends Row> {

    Set<D> getListItemAdditionalDataDescriptors(String siteWebUrl,
                                                String listDisplayName,
                                                String listItemId);

    /**
     * The last argument names the single entry to remove from the item.
     */
    void delListItemAdditionalData(String siteWebUrl,
                                   String listDisplayName,
                                   String listItemId,
                                   String listItemAdditionalDataId);

    /**
     * The PointRow travels with the row so an implementation can locate stored content; the
     * attachment gate uses both to read a file, while the comment gate uses only the row.
     */
    void addListItemAdditionalData(String siteWebUrl,
                                   String listDisplayName,
                                   String listItemId,
                                   String listItemAdditionalDataId,
                                   PointRow pointRow,
                                   R additionalDataRow);
}
