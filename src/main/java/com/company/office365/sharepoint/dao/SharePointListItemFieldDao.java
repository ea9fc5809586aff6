/*
 * Reads the field rows of a list item through the select-fields script, and saves a list item's
 * fields by turning a map of field descriptors into rows. Each saved row is given the item id, the
 * point id, the map key as its external list column id, and the descriptor's class name, value and
 * name. The row id comes from the session factory passed in by the caller. All rows are built
 * first and then passed to the inherited save in a single call.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.product.dao.data.DaoCriteria;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public interface SharePointListItemFieldDao extends SharePointIdentifiableDao<SharePointListItemFieldRow> {

    String PARAM_NAME_LIST_ITEM_ID = "ListItemId";

    String SCRIPT_NAME_SELECT_FIELDS = "select-fields.sql";

    /**
     * Returns the rows that getRowList produces for the point and ListItemId, unchanged.
     */
    default List<SharePointListItemFieldRow> getListItemFields(PointRow pointRow, String listItemId) {
        return getRowList(SCRIPT_NAME_SELECT_FIELDS, pointRow, PARAM_NAME_LIST_ITEM_ID, listItemId);
    }

    /**
     * Works only from its arguments: the point id and the session factory are supplied by the
     * caller and are not read from the DAO.
     */
    default void saveListItemFields(String listItemId, SessionFactory<?, ?> sessionFactory, Map<String, SharePointListItemFieldDescriptor> fields, String pointId) {
        // Treats a null map as empty, so the stream yields no rows and save receives an empty list
        // instead of failing on entrySet.
        if (Objects.isNull(fields)) {
            fields = Collections.emptyMap();
        }
        // Maps each map entry to exactly one row, so a map with three entries produces three rows
        // with three generated ids.
        List<SharePointListItemFieldRow> rows = fields.entrySet().stream().map(entry -> {
            SharePointListItemFieldDescriptor value = entry.getValue();
            SharePointListItemFieldRow row = new SharePointListItemFieldRow();
            row.setExternalListColumnId(entry.getKey());
            row.setClassName(value.getClassName());
            // The id is generated through the caller's session factory before the remaining fields
            // are set.
            row.generateId(sessionFactory);
            row.setValue(value.getValue());
            row.setListItemId(listItemId);
            row.setName(value.getName());
            row.setPointId(pointId);

            return row;
        }).collect(Collectors.toList());
        // This method only saves and issues no delete, so rows that already exist for the item are
        // not removed here.
        save(rows);
    }

    List<SharePointListItemFieldRow> getRecursive(SharePointListItemFieldRow templateRow, DaoCriteria.Builder daoCriteria);
}
