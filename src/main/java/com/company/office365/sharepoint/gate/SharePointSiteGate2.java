/*
 * Holds the sites path segment for an Office365Gate over Graph Site.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.Site;

public interface SharePointSiteGate2 extends Office365Gate<Site> {

    String SITE_PATH = "sites";

}
