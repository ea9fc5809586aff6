/*
 * Turns a SharePoint list item comments response into comment descriptors. The "d.results" array
 * is taken through the base parser, and each element, a map, becomes one descriptor. The
 * descriptor holds the element's id, the type from its "__metadata" object, its text and the whole
 * element re-serialised as JSON. Results are gathered into a Set, so descriptors that are equal
 * under their equals method collapse into one entry.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class SharePointApiListItemCommentInfoParser extends SharePointApiDataParser {

    private SharePointApiListItemCommentInfoParser() {
        //to avoid instantiation
    }

    public static final String LIST_ITEM_COMMENT_ID = "id";
    public static final String LIST_ITEM_COMMENT_TYPE = "type";
    public static final String LIST_ITEM_COMMENT_TEXT = "text";

    /**
     * Returns null when the response has no "d" object or no "results" list, instead of an empty
     * set.
     */
    public static Set<SharePointListItemCommentDescriptor> getListItemCommentDescriptors(String listItemCommentInfo) {
        List<?> listItemCommentDataList = getSharePointListItemCommentList(listItemCommentInfo);
        return Objects.nonNull(listItemCommentDataList) ?
                listItemCommentDataList.stream()
                        .map(SharePointApiListItemCommentInfoParser::convertToListItemCommentDescriptor)
                        .collect(Collectors.toSet()) :
                null;
    }

    public static List<?> getSharePointListItemCommentList(String listItemCommentInfo) {
        return getResultsList(listItemCommentInfo);
    }

    /**
     * Returns null when mapToKeyStringMap gives null for the element or mapToStringMap gives null
     * for its "__metadata" value. The text is read with a case-sensitive get, while the id goes
     * through StringUtils.getValue.
     */
    private static SharePointListItemCommentDescriptor convertToListItemCommentDescriptor(Object listItemCommentData) {
        SharePointListItemCommentDescriptor sharePointListItemCommentDescriptor = null;
        Map<String, ?> listItemCommentMap = StringUtils.mapToKeyStringMap((Map<?, ?>) listItemCommentData);
        if (Objects.nonNull(listItemCommentMap)) {
            Map<String, String> ListItemCommentMetadata = StringUtils.mapToStringMap((Map<?, ?>) StringUtils.getValue(listItemCommentMap, "__metadata"));
            if (Objects.nonNull(ListItemCommentMetadata)) {
                sharePointListItemCommentDescriptor = new SharePointListItemCommentDescriptor(
                        (String) StringUtils.getValue(listItemCommentMap, LIST_ITEM_COMMENT_ID),
                        ListItemCommentMetadata.get(LIST_ITEM_COMMENT_TYPE),
                        (String) listItemCommentMap.get(LIST_ITEM_COMMENT_TEXT),
                        JsonUtils.toJson(listItemCommentMap));
            }
        }
        return sharePointListItemCommentDescriptor;
    }
}
