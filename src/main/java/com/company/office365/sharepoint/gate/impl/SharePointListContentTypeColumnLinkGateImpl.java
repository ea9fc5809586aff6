/*
 * Lists the column links of one content type in a SharePoint list through the Graph list link gate
 * obtained from the session's gate factory. The first page is fetched when the iterator is bound,
 * and items are accepted only with a non-empty id. Each accepted item is wrapped in a
 * SharePointListContentTypeColumnLink DTO.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListContentTypeColumnLinkGate;
import com.company.office365.sharepoint.gate.SharePointListLinkGate2;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentTypeColumnLink;
import com.company.office365.util.Office365Util;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ColumnLink;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListContentTypeColumnLinkGateImpl
        extends AbstractSharePointListDataGate<ColumnLink, SharePointListContentTypeColumnLink>
        implements SharePointListContentTypeColumnLinkGate {


    // AbstractSharePointListDataGate



    @Override
    protected IteratorGate<ColumnLink> getStartDataCollectionPage(
            boolean gettingSize, Map<String, String> fieldConditions, String siteId, String listId, String... contentTypeIds) {
        // Only the first content type id is used, so the varargs must hold at least one element,
        // or indexing throws ArrayIndexOutOfBoundsException; the path is
        // sites/{siteId}/lists/{listId}/contentTypes/{id}/ followed by the link path.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, "contentTypes", contentTypeIds[0], SharePointListLinkGate2.LINK_PATH))
                .setParam("$select", getSelectFields())
                .setParam("$top", ITEM_PORTION_SIZE)
        ;
        String expandFields = getExpandFields();
        // As with list columns, $expand is added only when expand fields exist.
        if (!StringUtils.isEmpty(expandFields)) criteria.setParam("$expand", expandFields);
        IteratorGate<ColumnLink> iteratorGate = ((SharePointGateFactory) getSessionFactory().getGateFactory())
                .getSharePointListLinkGate2().bind(criteria);
        // Loads the first page before returning, so a request failure surfaces here, with no retry
        // loop.
        iteratorGate.next();
        return iteratorGate;
    }

    @Override
    public SharePointListContentTypeColumnLink createDto(ColumnLink columnLink) {
        return new SharePointListContentTypeColumnLink(columnLink);
    }

    /**
     * Links without an id are rejected.
     */
    @Override
    protected boolean validateDataItem(ColumnLink data) {
        return StringUtils.notEmpty(data.id);
    }



}
