/*
 * Holds the columnLinks path segment for an Office365Gate over Graph ColumnLink.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ColumnLink;

public interface SharePointListLinkGate2 extends Office365Gate<ColumnLink> {

    /**
     * Set once, from the private static helper, when the interface is initialised.
     */
    CharSequence LINK_PATH = linkPath();

    private static CharSequence linkPath() {
        return "columnLinks";
    }

}
