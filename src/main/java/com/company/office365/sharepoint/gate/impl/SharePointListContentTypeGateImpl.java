/*
 * Lists the content types of a SharePoint list through the Graph content type gate and builds a
 * DTO for each one. Building a DTO also loads that content type's column links through a separate
 * gate, using the site and list ids of the current request, so each content type costs one extra
 * link request chain. Content types without an id are logged as a warning and produce no DTO.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListContentTypeColumnLinkGate;
import com.company.office365.sharepoint.gate.SharePointListContentTypeGate;
import com.company.office365.sharepoint.gate.SharePointListContentTypeGate2;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.company.office365.util.Office365Util;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ContentType;

import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListContentTypeGateImpl
        extends AbstractSharePointListDataGate<ContentType, SharePointListContentType>
        implements SharePointListContentTypeGate {


    // AbstractSharePointListDataGate


    @Override
    protected IteratorGate<ContentType> getStartDataCollectionPage(
            boolean gettingSize, Map<String, String> fieldConditions, String siteId, String listId, String... dataIds) {
        // Unlike the column gates, $expand is always set, even when getExpandFields returns an
        // empty value.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, SharePointListContentTypeGate2.CONTENT_TYPE_PATH))
                .setParam("$expand", getExpandFields())
                .setParam("$select", getSelectFields())
                .setParam("$top", ITEM_PORTION_SIZE)


        ;
        IteratorGate<ContentType> iteratorGate = ((SharePointGateFactory) getSessionFactory().getGateFactory())
                .getSharePointListContentTypeGate2().bind(criteria);
        // Fetches the first page before returning the iterator, with no retry.
        iteratorGate.next();
        return iteratorGate;
    }

    @Override
    public SharePointListContentType createDto(ContentType contentType) {
        SharePointListContentType sharePointListContentType = null;
        // A null id yields a null DTO and a warning naming the content type's name and
        // description. A non-null but empty id still gets a DTO, although validateDataItem rejects
        // it.
        if (Objects.nonNull(contentType.id)) {
            sharePointListContentType = new SharePointListContentType(contentType);
            // The column links are read for the same site and list ids that this gate is currently
            // iterating.
            sharePointListContentType.setColumnLinks(
                    getSharePointListContentTypeColumnLinkGate().getColumnLinks(getSiteId(), getListId(), contentType.id)
            );
        } else
            getSessionFactory().warn("\"{}\" instance with id=null, name=\"{}\", description=\"{}\" has been detected and will not be saved",
                                     contentType.getClass().getSimpleName(), contentType.name, contentType.description);
        return sharePointListContentType;
    }

    /**
     * Resolved from the gate factory on each call rather than held in a field.
     */
    private SharePointListContentTypeColumnLinkGate getSharePointListContentTypeColumnLinkGate() {
        return ((SharePointGateFactory) getSessionFactory().getGateFactory())
                .getSharePointListContentTypeColumnLinkGate();
    }


    @Override
    protected boolean validateDataItem(ContentType data) {
        return StringUtils.notEmpty(data.id);
    }



}
