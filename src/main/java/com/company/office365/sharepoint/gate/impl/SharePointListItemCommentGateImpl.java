/*
 * Reads, adds and deletes comments on a SharePoint list item through the REST comments URL built
 * by SharePointUtils. Unlike the attachment gate, it has no cache, so every read issues a request
 * and parses the returned string into descriptors.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemCommentGate;
import com.company.office365.sharepoint.gate.impl.data.ListItemCommentData;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointApiListItemCommentInfoParser;
import com.company.office365.sharepoint.util.SharePointUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>Implementation acquiring the list of list item comments of SharePoint site data.</p>
 *
 * @see SharePointListItemCommentGate.
 */
@Component
@Scope("prototype")
public class SharePointListItemCommentGateImpl
        extends BaseSharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor>
        implements SharePointListItemCommentGate {

    @Override
    public Set<SharePointListItemCommentDescriptor> getListItemCommentDescriptors(String siteWebUrl, String listDisplayName, String listItemId) {
        // Parses the raw response on every call, with no caching.
        return SharePointApiListItemCommentInfoParser.getListItemCommentDescriptors(
                getListItemCommentDescriptorsAsString(siteWebUrl, listDisplayName, listItemId));
    }


    private String getListItemCommentDescriptorsAsString(String siteWebUrl, String listDisplayName, String listItemId) {
        return get(SharePointUtils.getListItemCommentsUrl(siteWebUrl, listDisplayName, listItemId));
    }


    @Override
    public void delListItemComment(String siteWebUrl, String listDisplayName, String listItemId, String id) {
        // The target comment is addressed by its id, appended to the item's comments URL.
        delete(siteWebUrl, SharePointUtils.getListItemCommentsIdUrl(siteWebUrl, listDisplayName, listItemId, id));
    }


    @Override
    public void addListItemComment(String siteWebUrl, String listDisplayName, String listItemId, String id
            , String type, String text) {
        // Posts to the same comments URL used for reading, with a JSON body built from the id,
        // type and text.
        postJsonMaskedByRuntimeException(siteWebUrl, SharePointUtils.getListItemCommentsUrl(siteWebUrl, listDisplayName, listItemId),
                JsonUtils.toJson(new ListItemCommentData(id, type, text)));
    }


}
