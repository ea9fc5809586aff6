/*
 * Declares the gate for column links of a list content type, combining name-based field selection
 * with the generic data gate over Graph ColumnLink objects.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.gate.model.item.SharePointListContentTypeColumnLink;
import com.microsoft.graph.models.extensions.ColumnLink;

import java.util.List;

public interface SharePointListContentTypeColumnLinkGate extends
        SharePointNamedEntityGate<SharePointListContentTypeColumnLink>,
        SharePointDataGate<ColumnLink, SharePointListContentTypeColumnLink> {

    /**
     * Passes the three ids unchanged, in site, list, content type order, to the inherited
     * getFullSharePointListData, which builds the request and result.
     */
    default List<SharePointListContentTypeColumnLink> getColumnLinks(String siteId,
                                                                     String listId,
                                                                     String contentTypeId) {
        return getFullSharePointListData(siteId, listId, contentTypeId);
    }

}
