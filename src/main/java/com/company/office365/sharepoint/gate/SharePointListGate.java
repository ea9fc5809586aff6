/*
 * Gate for the lists of a SharePoint site: it selects list, system and drive fields, expands
 * drive, and offers name lookups and list creation. Name lookups fetch every list of the site,
 * through getDataList for Graph List objects or getItemList for mapped SharePointList items, then
 * compare names in lower case. The five-argument createList builds a Graph List and hands it to
 * the abstract two-argument createList.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.List;
import com.microsoft.graph.models.extensions.ListInfo;

import java.util.Objects;

public interface SharePointListGate extends SharePointDisplayNameItemGate<SharePointList>,
        SharePointDataGate<List, SharePointList> {

    String FIELD_NAME_LIST = "list";
    String FIELD_NAME_SYSTEM = "system";

    List getList(String siteId, String listId);

    @Override
    default void initSelectFieldSet() {
        // The display-name gate's fields come first; drive is both selected here and expanded in
        // initExpandFieldSet.
        SharePointDisplayNameItemGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_LIST);
        addFieldToSelectFieldSet(FIELD_NAME_SYSTEM);
        addFieldToSelectFieldSet("drive");

    }

    @Override
    default void initExpandFieldSet() {
        SharePointDisplayNameItemGate.super.initExpandFieldSet();
        addFieldToExpandFieldSet("drive");
    }

    /**
     * True when getListByName finds a match, so each check costs one full fetch of the site's
     * lists.
     */
    default boolean isListExistingByName(String siteId, String name) {
        return Objects.nonNull(getListByName(siteId, name));
    }

    default List getListByName(String siteId, String name) {
        // Both the wanted name and each list name are lower-cased, so "Tasks" finds a list named
        // "tasks"; a null result from getDataList gives null instead of an exception.
        String lowerCaseName = StringUtils.lowerCase(name);
        java.util.List<List> lists = getDataList(siteId);
        // Takes the first match in the order getDataList returns; when two lists differ only in
        // case, that order decides which one is returned.
        return Objects.nonNull(lists) ? lists.stream()
                .filter(l -> Objects.equals(StringUtils.lowerCase(l.name), lowerCaseName)).findFirst().orElse(null)
                : null;
    }

    List createList(String siteId, List list);

    /**
     * Sets only name, displayName, description and the template of a new ListInfo; every other
     * List field keeps its default before the abstract createList sends it.
     */
    default List createList(String siteId, String name, String displayName, String description, String listInfoTemplate) {
        List list = new List();
        list.name = name;
        list.displayName = displayName;
        list.description = description;
        list.list = new ListInfo();
        list.list.template = listInfoTemplate;
        return createList(siteId, list);
    }

    List createDocumentLibraryList(String siteId, String name, String displayName, String description);

    /**
     * Same lower-case, first-match search as getListByName, but over mapped SharePointList items
     * from getItemList.
     */
    default SharePointList getSharePointListByName(String siteId, String name) {
        String lowerCaseName = StringUtils.lowerCase(name);
        java.util.List<SharePointList> sharePointLists = getItemList(siteId);
        return Objects.nonNull(sharePointLists) ? sharePointLists.stream()
                .filter(sharePointList -> Objects.equals(StringUtils.lowerCase(sharePointList.name), lowerCaseName))
                .findFirst().orElse(null) : null;
    }

    /**
     * Delegates to the inherited getFirstItemByFieldValue on displayName, which decides how the
     * false flag and the matching work; no lower-casing is applied here as in the name lookups.
     */
    default SharePointList getSharePointListByDisplayName(String siteId, String displayName) {
        return getFirstItemByFieldValue(false, "displayName", displayName, siteId);
    }

}
