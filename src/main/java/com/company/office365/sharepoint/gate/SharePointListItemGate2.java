/*
 * Holds the items path segment, lower-case and capitalised, for an Office365Gate over Graph
 * ListItem.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ListItem;

public interface SharePointListItemGate2 extends Office365Gate<ListItem> {

    String ITEM_PATH = "items";
    String SP_ITEM_PATH = "Items";

}
