/*
 * Makes a recovered list's custom fields visible in its default view. init stores the target web
 * URL, the list and its field definitions, and registers the list view gate for caching when that
 * gate is cacheable. recoverSharePointItem ignores its path, asks the gate for the field names the
 * default view already shows, and adds each remaining custom field to the view.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListViewGate;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListViewRecoveryHandler extends AbstractSharePointRecoveryHandler {
    private SharePointListViewGate sharePointListViewGate;
    private String siteWebUrl;
    private SPList spList;
    List<SPListField> spListFields;
    private final String TAXONOMY_FIELD_TYPE = "TaxonomyFieldType";

    public void init(SharePointSessionFactory<?, ?> sessionFactory, String siteWebUrl,
                     SPList spList, List<SPListField> spListFields) {
        super.init(sessionFactory);

        sharePointListViewGate = getSessionFactory().getGateFactory().getSharePointListViewGate();
        if (sharePointListViewGate instanceof CacheableGate) {
            addToCacheableGateSet((CacheableGate) sharePointListViewGate);
        }

        this.siteWebUrl = siteWebUrl;
        this.spList = spList;
        this.spListFields = spListFields;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        recoverSharePointListView();
    }

    private void recoverSharePointListView() {
        String listTitle = spList.getTitle();
        Set<String> defaultVisibleFieldNames = sharePointListViewGate.getDefaultVisibleFieldNames(siteWebUrl, listTitle);

        // If the gate returns null, no view fields are added.
        if (Objects.nonNull(defaultVisibleFieldNames)) {
             getVisibleCustomFieldNames(defaultVisibleFieldNames).forEach(fieldName ->
                    sharePointListViewGate.addViewField(siteWebUrl, listTitle, fieldName));
        }
    }

    /**
     * A field is added only if it is not already visible, not hidden, not read-only and can be
     * deleted, and if it is neither of taxonomy type nor the TaxCatchAll field, whose name is
     * compared ignoring case. Collecting into a set adds each internal name once.
     */
    private Set<String> getVisibleCustomFieldNames(Set<String> defaultVisibleFieldNames) {

        return spListFields.stream()
                .filter(f -> !defaultVisibleFieldNames.contains(f.getInternalName())
                        && !f.isHidden() && !f.isReadOnlyField() && f.isCanBeDeleted())
                .filter(f -> !f.getTypeAsString().equals(TAXONOMY_FIELD_TYPE)
                        && !f.getInternalName().equalsIgnoreCase("TaxCatchAll"))
                .map(SPListField::getInternalName)
                .collect(Collectors.toSet());
    }
}
