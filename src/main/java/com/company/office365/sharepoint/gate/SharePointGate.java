/*
 * The root of the SharePoint gate hierarchy. It keeps the select and expand field sets used to
 * build query parameters. Subinterfaces override the init methods and call super first, so fields
 * build up from the most general type to the most specific one.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.ErrorHandlingGate;
import com.company.office365.sharepoint.error.handler.SharePointErrorHandlingProvider;

import java.util.Set;

import org.springframework.util.CollectionUtils;

public interface SharePointGate<T> extends ErrorHandlingGate<T>, SessionFactoryHolder<SessionFactory<?, ?>>, SharePointErrorHandlingProvider {
    int ITEM_PORTION_SIZE = 500;

    String FIELD_NAME_NAME = "name";
    String FIELD_NAME_DESCRIPTION = "description";
    String FIELD_NAME_HIDDEN = "hidden";
    String FIELD_NAME_READ_ONLY = "readOnly";
    String FIELD_NAME_CONTENT_TYPE = "contentType";
    String FIELD_NAME_DRIVE = "drive";

    Set<String> getSelectFieldSet();

    Set<String> getExpandFieldSet();

    /**
     * Both sets must be filled before getSelectFields or getExpandFields is used, or those return
     * an empty string.
     */
    default void initFieldSets() {
        initSelectFieldSet();
        initExpandFieldSet();
    }

    default void initSelectFieldSet() {
        //do nothing
    }

    /**
     * The set returned by getSelectFieldSet must be mutable; adding a duplicate name has no effect
     * because it is a Set.
     */
    default void addFieldToSelectFieldSet(String fieldName) {
        getSelectFieldSet().add(fieldName);
    }

    default String getSelectFields() {
        return getFields(getSelectFieldSet());
    }

    default String getFields(Set<String> fieldSet) {
        // A null or empty set gives ""; otherwise the names are joined with commas, such as
        // "id,name", in the set's iteration order.
        return CollectionUtils.isEmpty(fieldSet) ? "" : String.join(",", fieldSet);
    }

    default void initExpandFieldSet() {
        //do nothing
    }

    default void addFieldToExpandFieldSet(String fieldName) {
        getExpandFieldSet().add(fieldName);
    }

    default String getExpandFields() {
        return getFields(getExpandFieldSet());
    }
}
