/*
 * Recovers one kind of additional data attached to a SharePoint list item, such as entries keyed
 * by an id, with the kind supplied by subclass hooks for names, ids, values, the gate and the
 * savepoint rows. init must run first: it stores the target site URL, list and item ids, picks up
 * the gate, and can read the ids of data already on the target item. recoverSharePointItem then
 * deletes every known existing entry and re-adds each entry stored in the savepoint. The set of
 * existing ids is shared by both passes and shrinks as deletions succeed. Each failure is logged
 * and the remaining entries are still processed.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.product.row.Row;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractSharePointListItemAdditionalDataRecoveryHandler<D extends SharePointListItemAdditionalDataDescriptor, R extends Row> extends AbstractSharePointRecoveryHandler {
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_ITEM_ADDITIONAL_DATA = "It is impossible to recover "
            + "list item %s (Web site URL = \"%s\", list name = \"%s\", list item id = \"%s\", %s %s = \"%s\")!";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DELETE_LIST_ITEM_ADDITIONAL_DATA = "It is impossible to delete "
            + "list item %s (Web site URL = \"%s\", list name = \"%s\", list item id = \"%s\", %s %s = \"%s\")!";
    private static final String MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_DELETED = "Information about list item %s (Web site "
            + "URL = \"%s\", list display name = \"%s\", list item id = \"%s\", %s = \"%s\") has been deleted";
    private static final String MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_RECOVERED = "Information about list item %s (Web "
            + "site URL = \"%s\", list display name = \"%s\", list item id = \"%s\", %s = \"%s\") has been recovered";

    private SharePointListItemAdditionalDataGate<D, R> sharePointListItemAdditionalDataGate;
    private String siteWebUrl;
    private String listDisplayName;
    private String internalListItemId;
    private String externalListItemId;
    /**
     * Ids of additional data currently on the target item. Ids leave the set only after a
     * successful delete, so after the delete pass it holds only the ids whose deletion failed.
     */
    private Set<String> listItemAdditionalDataIds;

    protected abstract String getListItemAdditionalDataName();
    protected abstract String getListItemAdditionalDataIdName();
    protected abstract String getListItemAdditionalDataValueName();
    protected abstract String getListItemAdditionalDataValue(R additionalDataRow);
    protected abstract SharePointListItemAdditionalDataGate<D, R> getSharePointListItemAdditionalDataGate();
    protected abstract String getListItemAdditionalDataId(R additionalDataRow);
    protected abstract List<R> getListItemAdditionalDataRows(PointRow pointRow, String listItemId);

    /**
     * listItemEid is the external item id, used in every gate call. listItemId is the internal id,
     * used only to read the savepoint rows. The external id comes before the display name in the
     * parameters.
     */
    public void init(SharePointSessionFactory sessionFactory, String siteWebUrl, String listItemEid, String listDisplayName,
            String listItemId, boolean listItemAdditionalDataExistenceChecking) {
        super.init(sessionFactory);
        sharePointListItemAdditionalDataGate = getSharePointListItemAdditionalDataGate();
        // The gate is registered with the cacheable gate set only when it implements
        // CacheableGate.
        if (sharePointListItemAdditionalDataGate instanceof CacheableGate) {
            addToCacheableGateSet((CacheableGate) sharePointListItemAdditionalDataGate);
        }
        this.siteWebUrl = siteWebUrl;
        this.listDisplayName = listDisplayName;
        this.internalListItemId = listItemId;
        this.externalListItemId = listItemEid;
        // Gate descriptors are reduced to their ids, so duplicates collapse; descriptors with ids
        // a, b, a give the set {a, b}. With checking off, the set is empty and immutable, so the
        // delete pass has nothing to do.
        this.listItemAdditionalDataIds = listItemAdditionalDataExistenceChecking
                ? sharePointListItemAdditionalDataGate.getListItemAdditionalDataDescriptors(siteWebUrl, listDisplayName, listItemEid)
                        .stream()
                        .map(SharePointListItemAdditionalDataDescriptor::getListItemAdditionalDataId)
                        .collect(Collectors.toSet())
                : Collections.emptySet();
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        // Deleting first clears the target item before the savepoint entries are written back.
        delListItemAdditionalDataList();
        recoverListItemAdditionalDataList();
    }

    private void delListItemAdditionalDataList() {
        // The loop runs over a copy because delListItemAdditionalData removes ids from
        // listItemAdditionalDataIds, which would break iteration over the set itself.
        new HashSet<>(listItemAdditionalDataIds).forEach(this::delListItemAdditionalData);
    }

    private void delListItemAdditionalData(String listItemAdditionalDataId) {
        getSessionFactory().isAborted();
        try {
            sharePointListItemAdditionalDataGate.delListItemAdditionalData(siteWebUrl, listDisplayName, externalListItemId,
                    listItemAdditionalDataId);
            getSessionFactory().debug(
                    String.format(MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_DELETED, getListItemAdditionalDataName(), siteWebUrl,
                            listDisplayName, externalListItemId, getListItemAdditionalDataIdName(), listItemAdditionalDataId));

            // This is reached only after the gate call returns, so an id whose delete threw stays
            // in the set.
            listItemAdditionalDataIds.remove(listItemAdditionalDataId);
        } catch (Throwable t) {
            handleDeletingListItemAdditionalDataError(listItemAdditionalDataId, t);
        }
    }

    private void handleDeletingListItemAdditionalDataError(String listItemAdditionalDataId, Throwable throwable) {
        String listItemAdditionalDataName = getListItemAdditionalDataName();
        // The data name fills two placeholders: the "list item %s" slot, and the first half of the
        // "%s %s" slot, which is followed by the id name and then the id.
        getSessionFactory().error(
                String.format(MSG_IT_IS_IMPOSSIBLE_TO_DELETE_LIST_ITEM_ADDITIONAL_DATA, listItemAdditionalDataName, siteWebUrl,
                        listDisplayName, externalListItemId, listItemAdditionalDataName, getListItemAdditionalDataIdName(),
                        listItemAdditionalDataId), throwable);
    }

    private void recoverListItemAdditionalDataList() {
        // Savepoint rows are read by the internal item id of the savepoint pointRow, while writes
        // below go to the external id.
        getListItemAdditionalDataRows(pointRow, internalListItemId).forEach(this::recoverSharePointListItemAdditionalData);
    }

    private void recoverSharePointListItemAdditionalData(R additionalDataRow) {
        String listItemAdditionalDataId = getListItemAdditionalDataId(additionalDataRow);

        // An id is still in the set here only if its delete in the first pass failed, so this is a
        // second delete attempt. For example, if deleting a failed earlier, a is deleted again
        // here before being re-added.
        if (listItemAdditionalDataIds.contains(listItemAdditionalDataId)) {
            delListItemAdditionalData(listItemAdditionalDataId);
        }
        // The add is attempted even when the delete just above also failed.
        addListItemAdditionalData(listItemAdditionalDataId, additionalDataRow);
    }

    private void addListItemAdditionalData(String listItemAdditionalDataId, R additionalDataRow) {
        getSessionFactory().isAborted();
        try {
            sharePointListItemAdditionalDataGate.addListItemAdditionalData(siteWebUrl, listDisplayName, externalListItemId,
                    listItemAdditionalDataId, pointRow, additionalDataRow);
            // The success message names the entry by its value, while the failure message below
            // names it by its id.
            getSessionFactory().debug(
                    String.format(MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_RECOVERED, getListItemAdditionalDataName(), siteWebUrl,
                            listDisplayName, externalListItemId, getListItemAdditionalDataValueName(),
                            getListItemAdditionalDataValue(additionalDataRow)));
        } catch (Throwable t) {
            handleRecoveringListItemAdditionalDataError(listItemAdditionalDataId, t);
        }
    }

    private void handleRecoveringListItemAdditionalDataError(String listItemAdditionalDataId, Throwable throwable) {
        String listItemAdditionalDataName = getListItemAdditionalDataName();
        getSessionFactory().error(
                String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_ITEM_ADDITIONAL_DATA, listItemAdditionalDataName, siteWebUrl,
                        listDisplayName, externalListItemId, listItemAdditionalDataName, getListItemAdditionalDataIdName(),
                        listItemAdditionalDataId), throwable);
    }
}
