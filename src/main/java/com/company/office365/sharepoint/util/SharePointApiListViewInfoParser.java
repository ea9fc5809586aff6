/*
 * Reads a SharePoint list view response to find the deferred URI of the view's fields. It then
 * reads the response fetched from that URI to get the default visible field names.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.gate.data.ListViewDescriptor;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SharePointApiListViewInfoParser extends SharePointApiDataParser {

    private SharePointApiListViewInfoParser() {
        //to avoid instantiation
    }

    private static final String PARAM_NAME_VIEW_FIELDS = "ViewFields";
    private static final String PARAM_NAME_ITEMS = "Items";

    public static ListViewDescriptor getListViewDescriptor(String listViewInfo) {
        ListViewDescriptor listViewDescriptor = new ListViewDescriptor();
        List<?> resultsList = getResultsList(listViewInfo);
        // Only the first view in the results is inspected. With no results, or no URI found, the
        // descriptor from the no-argument constructor is returned.
        if (Objects.nonNull(resultsList) && !resultsList.isEmpty()) {
            Map<String, ?> listViewMap = StringUtils.mapToKeyStringMap((Map<?, ?>) resultsList.get(0));
            // Follows ViewFields, then __deferred, then uri, each matched ignoring case; a missing
            // key in any present map throws from getMapValue.
            String viewFieldsUri = (String) getUriValue(StringUtils.mapToKeyStringMap((Map<?, ?>) getDeferredValue(StringUtils.mapToKeyStringMap((Map<?, ?>) getMapValue(listViewMap, PARAM_NAME_VIEW_FIELDS)))));
            if (Objects.nonNull(viewFieldsUri)) {
                listViewDescriptor = new ListViewDescriptor(viewFieldsUri);
            }
        }

        return listViewDescriptor;
    }

    public static Set<String> getDefaultVisibleFieldNames(String viewFieldsInfo) {
        // Follows d, then Items, then results, and converts that list into a set of strings.
        return StringUtils.listToStringSet((List<?>) getMapValue(StringUtils.mapToKeyStringMap((Map<?, ?>) getMapValue(getDMap(viewFieldsInfo), PARAM_NAME_ITEMS)), "results"));
    }

}
