/*
 * Backs up the field values of one SharePoint list item. init passes the item's external ids and
 * internal id to the base class and stores the list's column definitions in a thread-local slot.
 * doHandle then fetches the item's field values through the list item gate, re-keys them by column
 * id and saves them through the field DAO under the current point. Because the column definitions
 * are thread-local, init and doHandle must run on the same thread. doHandle clears the slot when
 * it finishes, so a later call needs a fresh init.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemFieldBackupHandler extends AbstractSharePointListItemDataBackupHandler {

    /**
     * This is thread-local, so one prototype instance can be used by several threads without one
     * thread's column set replacing another's; a thread that never called init reads null here.
     */
    private final ThreadLocal<List<SPListField>> fieldSet = new ThreadLocal<>();

    public List<SPListField> getFieldSet() {
        return fieldSet.get();
    }

    public void init(AbstractListBackupHandler<?, ?, ?> parentListBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, String siteWebUrl, String listDisplayName, SharePointListItemRow sharePointListItemRow, List<SPListField> fieldSet) {
        super.init(
                parentListBackupHandler, sessionFactory, pointRow, siteWebUrl, listDisplayName,
                sharePointListItemRow.getExternalSiteId(), sharePointListItemRow.getExternalListId(),
                sharePointListItemRow.getExternalId(), sharePointListItemRow.getId()
        );
        this.fieldSet.set(fieldSet);
    }

    @Override
    protected Void doHandle() {
        try {
            saveListItemFields();
        } finally {
            // Removing the value in finally clears the slot even when saving fails, so no stale
            // column set is left on a pooled thread.
            fieldSet.remove();
        }
        return null;
    }

    private void saveListItemFields() {
        Map<String, SharePointListItemFieldDescriptor> listItemFields = getSessionFactory().getGateFactory()
                .getSharePointListItemGate()
                .getListItemFields(getExternalSiteId(), getExternalListId(), getExternalListItemId(), getFieldSet());

        saveListItemFields(listItemFields);
    }

    /**
     * This method is public and can be called with ready-made values, but it still resolves column
     * ids from getFieldSet, so it needs init on the calling thread.
     */
    public void saveListItemFields(Map<String, SharePointListItemFieldDescriptor> listItemFields) {
        getSessionFactory().getDaoFactory()
                .getSharePointListItemFieldDao().saveListItemFields(
                        getListItemId(), getSessionFactory(),
                        setExternalListColumnIds(listItemFields),
                        pointRow.getId());
    }

    private Map<String, SharePointListItemFieldDescriptor> setExternalListColumnIds(Map<String, SharePointListItemFieldDescriptor> listItemFields) {
        // Results are keyed by column id, not by field name; if two names resolve to the same id,
        // the one iterated later replaces the earlier one.
        final Map<String, SharePointListItemFieldDescriptor> resultListItemFields = new HashMap<>();
        for (Map.Entry<String, SharePointListItemFieldDescriptor> listItemFieldEntry : listItemFields.entrySet()) {
            final String fieldName = listItemFieldEntry.getKey();
            // "ParentIDId" is given a new random id on every call instead of being looked up in
            // the column set, so its key differs between runs. Other names are resolved from the
            // column set.
            String externalListColumnId = "ParentIDId".equals(fieldName) ? StringUtils.uuid() : getExternalListColumnId(fieldName);
            // Names with no matching column resolve to null and are dropped. For example,
            // {"Title": d1, "Unknown": d2}, where only Title maps to column id X, becomes {X: d1}.
            if (Objects.nonNull(externalListColumnId)) {
                resultListItemFields.put(externalListColumnId, listItemFieldEntry.getValue());
            }
        }
        return resultListItemFields;
    }

    private String getExternalListColumnId(String listItemFieldName) {
        return SharePointUtils.getExternalListColumnId(getFieldSet(), listItemFieldName);
    }
}
