/*
 * Turns a parsed list-item response, held as nested maps and lists, into a set of attachment
 * descriptors. The input must be a map with exactly one top entry, whose value is a map holding an
 * "Attachments" Boolean and an "AttachmentFiles" map. That map must have exactly one entry, whose
 * value is an ArrayList of attachment maps. Each attachment's FileName, ServerRelativeUrl and
 * __metadata.id feed the descriptor. Shape and cast errors go to the inherited
 * throwIncorrectDataException with the offending data's string form.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ListItemAttachmentInfoParser extends SharePointApiDataParser
{
    private ListItemAttachmentInfoParser() {}

    public static Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors
    (
        Map<?, ?> listItemAttachmentInfo
    )
    {
        // A null map or an Attachments value of false gives an empty set; AttachmentFiles is read
        // only when the flag is true.
        return
            isListItemAttachments(listItemAttachmentInfo) ?
            prepareListItemAttachmentDescriptors(getAttachmentArrayList(listItemAttachmentInfo)) :
                Collections.emptySet();
    }

    private static boolean isListItemAttachments(Map<?, ?> listItemAttachmentInfo)
    {
        if (Objects.nonNull(listItemAttachmentInfo))
        {
            try
            {
                Object mapValue = getMapValue(getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentInfo), "Attachments");
                if (Objects.isNull(mapValue))
                {
                    throwIncorrectDataException(listItemAttachmentInfo.toString());
                }

                // A non-Boolean value makes this cast throw ClassCastException, which the catch
                // below reports with the whole input string and that cause.
                return (Boolean) mapValue;
            }
            catch (Throwable t)
            {
                throwIncorrectDataException(listItemAttachmentInfo.toString(), t);
            }
        }

        return false;
    }

    private static Map<?, ?> getListItemAttachmentDescriptorTopEntryMap(Map<?, ?> listItemAttachmentInfo)
    {
        Set<? extends Map.Entry<?, ?>> topEntrySet = listItemAttachmentInfo.entrySet();
        // An empty or multi-entry map is rejected, so the one remaining entry can be taken with
        // findFirst regardless of its key.
        if (topEntrySet.size() != 1)
        {
            throwIncorrectDataException(listItemAttachmentInfo.toString());
        }

        Map.Entry<?, ?> firstTopEntry = topEntrySet.stream().findFirst().orElse(null);

        Object firstTopEntryValue = firstTopEntry.getValue();
        if (!(firstTopEntryValue instanceof Map))
        {
            throwIncorrectDataException(listItemAttachmentInfo.toString());
        }

        return (Map<?, ?>) firstTopEntryValue;
    }

    private static ArrayList<?> getAttachmentArrayList(Map<?, ?> listItemAttachmentInfo)
    {
        // This call runs outside the try, so a shape error from it propagates as raised rather
        // than being caught and reported again by the catch below.
        getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentInfo);

        Set<? extends Map.Entry<?, ?>> attachmentFilesEntrySet = null;
        try
        {
            Object mapValue = getMapValue(getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentInfo), "AttachmentFiles");
            if (Objects.isNull(mapValue))
            {
                throwIncorrectDataException(listItemAttachmentInfo.toString());
            }

            attachmentFilesEntrySet = ((Map<?, ?>) mapValue).entrySet();
        }
        catch (Throwable t)
        {
            throwIncorrectDataException(listItemAttachmentInfo.toString(), t);
        }

        if (attachmentFilesEntrySet.size() != 1)
        {
            throwIncorrectDataException(listItemAttachmentInfo.toString());
        }

        Map.Entry<?, ?> firstAttachmentFilesEntry = attachmentFilesEntrySet.stream().findFirst().orElse(null);

        Object attachmentArray = firstAttachmentFilesEntry.getValue();
        // The check is for ArrayList specifically, so any other List implementation holding the
        // attachments is rejected.
        if (!(attachmentArray instanceof ArrayList))
        {
            throwIncorrectDataException(listItemAttachmentInfo.toString());
        }

        return (ArrayList<?>) attachmentArray;
    }

    private static Set<SharePointListItemAttachmentDescriptor> prepareListItemAttachmentDescriptors(ArrayList<?> attachmentArrayList)
    {
        return
            attachmentArrayList
                .stream()
                .map(ListItemAttachmentInfoParser::prepareListItemAttachmentDescriptor)
                .collect(Collectors.toSet());
    }

    private static SharePointListItemAttachmentDescriptor prepareListItemAttachmentDescriptor(Object attachment)
    {
        if (!(attachment instanceof Map))
        {
            throwIncorrectDataException(attachment.toString());
        }

        @SuppressWarnings("unchecked")
        Map<?, ?> attachmentMap = (Map<?, ?>) attachment;

        String name = null;
        // Each field is read in its own try, so a missing key or a value of the wrong type is
        // reported with the full attachment text and that field's specific cause.
        try
        {
            name = (String) getMapValue(attachmentMap, "FileName");
        }
        catch (Throwable t)
        {
            throwIncorrectDataException(attachment.toString(), t);
        }

        String serverRelativeUrl = null;
        try
        {
            serverRelativeUrl = (String) getMapValue(attachmentMap, "ServerRelativeUrl");
        }
        catch (Throwable t)
        {
            throwIncorrectDataException(attachment.toString(), t);
        }

        Map<?, ?> __metadataEntryMap = null;
        try
        {
            __metadataEntryMap = (Map<?, ?>) getMapValue(attachmentMap, "__metadata");
        }
        catch (Throwable t)
        {
            throwIncorrectDataException(attachment.toString(), t);
        }

        String __metadataId = null;
        try
        {
            __metadataId = (String) getMapValue(__metadataEntryMap, "id");
        }
        catch (Throwable t)
        {
            throwIncorrectDataException(attachment.toString(), t);
        }

        return
            new SharePointListItemAttachmentDescriptor
                (
                    name,
                    SharePointUtils.getProtocolAndAuthorityFromUrl(__metadataId) + serverRelativeUrl,
                    String.join("/", __metadataId, "$value")
                );
    }
}
