/*
 * Holds the path segment for content types on an Office365Gate over Graph ContentType.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ContentType;

public interface SharePointListContentTypeGate2 extends Office365Gate<ContentType> {

    /**
     * Set once, from the private static helper, when the interface is initialised.
     */
    CharSequence CONTENT_TYPE_PATH = contentTypePath();

    private static CharSequence contentTypePath() {
        return "contentTypes";
    }
}
