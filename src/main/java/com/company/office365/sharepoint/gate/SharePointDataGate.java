/*
 * Combines SharePoint gate behaviour with DataGate paging and adds a helper that builds the id
 * path for items in a SharePoint list.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.DataGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface SharePointDataGate<D, T> extends SharePointGate<T>, DataGate<D, T> {
    default List<T> getFullSharePointListData(String siteId, String listId, String... dataIds) {
        List<String> idList = new ArrayList<>();
        idList.add(siteId);
        idList.add(listId);
        // For example, site "s", list "l" and data id "x" give getAllItems("s", "l", "x"), with
        // the site and list ids always first.
        idList.addAll(Arrays.asList(dataIds));
        return getAllItems((idList.toArray(new String[]{})));
    }

}
