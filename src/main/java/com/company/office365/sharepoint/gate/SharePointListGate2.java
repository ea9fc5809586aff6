/*
 * Holds path segments for lists and list item attachments on an Office365Gate over Graph List, in
 * lower-case and capitalised forms.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.List;

public interface SharePointListGate2 extends Office365Gate<List> {

    String LIST_PATH = "lists";
    String SP_LIST_PATH = "Lists";
    String SP_ATTACHMENTS_PATH = "Attachments";
}
