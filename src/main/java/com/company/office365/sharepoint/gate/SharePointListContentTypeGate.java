/*
 * Gate for list content types: it joins the entity gate with the data gate over Graph ContentType
 * and widens the inherited select field set with content-type properties such as group, order,
 * parent id, sealed and inheritedFrom.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.microsoft.graph.models.extensions.ContentType;

public interface SharePointListContentTypeGate extends SharePointEntityGate<SharePointListContentType>,
        SharePointDataGate<ContentType, SharePointListContentType> {

    String FIELD_NAME_GROUP = "group";
    String FIELD_NAME_ORDER = "order";
    String FIELD_NAME_PARENT_ID = "parentId";
    String FIELD_NAME_SEALED = "sealed";
    String FIELD_NAME_INHERITED_FROM = "inheritedFrom";
    String FIELD_NAME_COLUMN_LINKS = "columnLinks";

    /**
     * Both parents may supply a default initSelectFieldSet; only SharePointEntityGate's version is
     * chained here, and SharePointDataGate's default is not called.
     */
    @Override
    default void initSelectFieldSet() {
        // The entity gate's base fields are added first, then name, description, the visibility
        // and lock flags, inheritance, order and parent id.
        SharePointEntityGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet("name");
        addFieldToSelectFieldSet("description");
        addFieldToSelectFieldSet(FIELD_NAME_GROUP);
        addFieldToSelectFieldSet("hidden");
        addFieldToSelectFieldSet("readOnly");
        addFieldToSelectFieldSet(FIELD_NAME_SEALED);
        addFieldToSelectFieldSet(FIELD_NAME_INHERITED_FROM);
        addFieldToSelectFieldSet(FIELD_NAME_ORDER);
        addFieldToSelectFieldSet(FIELD_NAME_PARENT_ID);
    }
}
