/*
 * Reads, adds and deletes attachments of a SharePoint list item through the SharePoint REST
 * endpoints built by SharePointUtils. A descriptor lookup caches its parsed result per site Web
 * URL, list display name and item id. A lookup fetches the attachment JSON, reads it into a map
 * and parses that map into descriptors. When the list has no Attachments column, the error is
 * logged and the lookup carries on with a null JSON string instead of failing.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAttachmentGate;
import com.company.office365.sharepoint.util.ListItemAttachmentInfoParser;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>Implementation acquiring the list of list item attachments of SharePoint site data.</p>
 *
 * @see SharePointListItemAttachmentGate.
 */
@Component
@Scope("prototype")
public class SharePointListItemAttachmentGateImpl
        extends BaseSharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor>
        implements SharePointListItemAttachmentGate {

    /**
     * Format pattern whose three placeholders take the site Web URL, the list display name and the
     * list item id, in that order.
     */
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_GET_LIST_ITEM_ATTACHMENT_INFORMATION = "It is impossible to get list item attachment information for the site Web URL \"%s\", list display name \"%s\", list item id \"%s\"";


    @Override
    public Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors(String siteWebUrl, String listDisplayName, String listItemId) {
        SharePointListItemAdditionalDataDescriptorKey sharePointListItemAdditionalDataDescriptorKey =
                new SharePointListItemAdditionalDataDescriptorKey(siteWebUrl, listDisplayName, listItemId);
        Set<SharePointListItemAttachmentDescriptor> sharePointListItemAttachmentDescriptors =
                getFromCache(sharePointListItemAdditionalDataDescriptorKey);
        // A null result means a cache miss. On a miss the descriptors are fetched, parsed and
        // stored, so repeated calls for the same key skip the request.
        if (Objects.isNull(sharePointListItemAttachmentDescriptors)) {
            sharePointListItemAttachmentDescriptors = ListItemAttachmentInfoParser.getListItemAttachmentDescriptors(
                    getListItemAttachmentDescriptor(siteWebUrl, listDisplayName, listItemId));
            putToCache(sharePointListItemAdditionalDataDescriptorKey, sharePointListItemAttachmentDescriptors);
        }
        return sharePointListItemAttachmentDescriptors;
    }


    @Override
    public Pair<String, String> getCurrentAccessToken(String siteWebUrl) {
        // Delegates to the base implementation unchanged and exposes it through the
        // SharePointListItemAttachmentGate interface.
        return super.getCurrentAccessToken(siteWebUrl);
    }


    private String getListItemAttachmentJsonDescriptor(String siteWebUrl, String listDisplayName, String listItemId) {
        // Stays null when the tolerated error occurs, and that null is passed on to readJsonMap.
        String listItemAttachmentJsonDescriptor = null;
        try {
            listItemAttachmentJsonDescriptor = get(SharePointUtils.getAttachmentInfoUrl(siteWebUrl, listDisplayName, listItemId));
        } catch (Throwable t) {
            // Any other throwable, checked or not, is rethrown as is.
            if (!isEnablingToIgnoreListItemAttachmentGettingError(t)) {
                throw t;
            }
            // The tolerated error is still logged with its cause before the method returns null.
            getSessionFactory().error(String.format(
                    MSG_IT_IS_IMPOSSIBLE_TO_GET_LIST_ITEM_ATTACHMENT_INFORMATION,
                    siteWebUrl, listDisplayName, listItemId), t);
        }
        return listItemAttachmentJsonDescriptor;
    }


    private boolean isEnablingToIgnoreListItemAttachmentGettingError(Throwable throwable) {
        return SharePointUtils.isSharePointOnlineServiceExceptionColumnAttachmentsDoesNotExist(throwable);
    }


    private Map<?, ?> getListItemAttachmentDescriptor(String siteWebUrl, String listDisplayName, String listItemId) {
        return readJsonMap(getListItemAttachmentJsonDescriptor(siteWebUrl, listDisplayName, listItemId));
    }


    @Override
    public void addListItemAttachment(String siteWebUrl, String listDisplayName, String listItemId, String attachmentName, File file) {
        // The add-attachment URL includes the attachment name and is turned into a request URI
        // through GateCriteria.
        final String requestUrl = GateCriteria.create(SharePointUtils.getAddAttachmentUrl(siteWebUrl, listDisplayName, listItemId, attachmentName)).getUri();
        try {
            uploadResource(siteWebUrl, requestUrl, file, true);
        } catch (SharePointOnlineServiceException e) {
            // Only SharePointOnlineServiceException is converted through throwError; other
            // exceptions propagate unchanged.
            throwError(e);
        }

    }


    @Override
    public void delListItemAttachment(String siteWebUrl, String listDisplayName, String listItemId, String attachmentName) {
        // The delete URL identifies the attachment by its name under the list item.
        delete(siteWebUrl, SharePointUtils.getDelAttachmentUrl(siteWebUrl, listDisplayName, listItemId, attachmentName));
    }


}
