/*
 * Restores one backed-up SharePoint list item into a target site and list through Microsoft Graph,
 * then restores its attachments and comments through two child handlers. recoverSharePointItem
 * turns a stored path into site, list and item ids and resolves the target site and list. It then
 * hands off to recoverListItem, which reads the item's stored row and uses the configured conflict
 * behaviour to skip, patch the existing item or create a new one, before running the attachment
 * and comment handlers. When Graph rejects a create or patch with an error that SharePointUtils
 * classifies as allowing partial saving, the fields are saved one at a time instead, keeping those
 * that succeed. The optional target site given to init is kept in a field and used by later
 * recoveries.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.recovery.data.SiteAndListObtainingResult;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListItem;
import com.microsoft.graph.models.extensions.Site;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the targetSite set by init
 * belongs to one caller.
 */
@Component
@Scope("prototype")
public class SharePointListItemRecoveryHandler extends AbstractSharePointRecoveryHandler {
    private final static String MSG_INVALID_LIST_ITEM_ID = "Invalid list item id \"%s\"!";
    private final static String MSG_PARTIALLY_LIST_ITEM_SAVING
                                    = "Partially saving list item with site id = \"%s\", list id = \"%s\", list item id = \"%s\"...";
    private final static String MSG_IT_IS_IMPOSSIBLE_TO_SAVE_LIST_ITEM_FIELD
                                    = "It is impossible to save value \"%s\" for field \"%s\" of the list item with site id = \"%s\", list id = \"%s\", list item id = \"%s\"!";
    private final static String MSG_LIST_ITEM_HAS_BEEN_PARTIALLY_SAVED
                                    = "List item with site id = \"%s\", list id = \"%s\", list item id = \"%s\" has been partially saved";

    /**
     * Both child handlers run only after the target item exists, and each is re-initialised with
     * that item's id before every run.
     */
    private SharePointListItemAttachmentRecoveryHandler sharePointListItemAttachmentRecoveryHandler;
    private SharePointListItemCommentRecoveryHandler sharePointListItemCommentRecoveryHandler;
    /**
     * Site to restore into, passed to obtainTargetExternalSiteAndList; null when the two-argument
     * init was used.
     */
    private Site targetSite;

    @Autowired
    public void setSharePointListItemAttachmentRecoveryHandler(
            SharePointListItemAttachmentRecoveryHandler sharePointListItemAttachmentRecoveryHandler) {
        this.sharePointListItemAttachmentRecoveryHandler = sharePointListItemAttachmentRecoveryHandler;
    }

    @Autowired
    public void setSharePointListItemCommentRecoveryHandler(
            SharePointListItemCommentRecoveryHandler sharePointListItemCommentRecoveryHandler) {
        this.sharePointListItemCommentRecoveryHandler = sharePointListItemCommentRecoveryHandler;
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths) {
        super. init(sessionFactory, objectPaths);
        // Cleared so that a target site from an earlier three-argument init does not carry over
        // into this run.
        targetSite = null;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite) {
        super. init(sessionFactory, objectPaths);
        this.targetSite = targetSite;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        // Once the vid prefixes are removed, the last path item is the item id and the one before
        // it is the list id; dropping both leaves the site path.
        String listItemPath = RowUtils.removeVidPrefixesFromPath(objectPath);
        String[] pathItems = StringUtils.splitPath(listItemPath);
        String listItemId = SharePointUtils.getLeafPathItemId(listItemPath);
        String listId = pathItems[pathItems.length - 2];
        String sitePath = SharePointUtils.removeLeafPathItem(listItemPath, 2);
        // The result carries the actual target site and list ids, the site web URL, the list
        // display name and the list's field set.
        SiteAndListObtainingResult siteAndListObtainingResult
                = obtainTargetExternalSiteAndList(sitePath, listId, targetSite);

        // Existence checking is turned off when the list was just created, because a freshly
        // created list holds no item that could clash.
        recoverListItem(
                siteAndListObtainingResult.getActualExternalSiteId(), siteAndListObtainingResult.getSiteWebUrl(),
                siteAndListObtainingResult.getActualExternalListId(), siteAndListObtainingResult.getListDisplayName(),
                siteAndListObtainingResult.getFieldSet(), listItemId,!siteAndListObtainingResult.isListCreated());
    }

    /**
     * Overload for callers that hold only the backup item id; it looks up the stored row first, so
     * an unknown id goes to throwError before any Graph call is made.
     */
    public void recoverListItem(String externalSiteId, String siteWebUrl, String actualExternalListId,
                                String listDisplayName, Set<SPListField> fieldset,
                                String listItemId, boolean listItemExistenceChecking) {
        recoverListItem(externalSiteId, siteWebUrl, actualExternalListId, listDisplayName, fieldset,
                getSharePointListItemRow(listItemId), listItemExistenceChecking);
    }

    /**
     * Reads the stored item row from the DAO; a null row is reported with
     * MSG_INVALID_LIST_ITEM_ID.
     */
    protected SharePointListItemRow getSharePointListItemRow(String listItemId) {
        SharePointListItemRow sharePointListItemRow
                = getSessionFactory().getDaoFactory()
                .getSharePointListItemDao().get(listItemId);
        if (Objects.isNull(sharePointListItemRow)) {
            throwError(String.format(MSG_INVALID_LIST_ITEM_ID, listItemId));
        }
        return sharePointListItemRow;
    }

    public void recoverListItem(String externalSiteId, String siteWebUrl, String actualExternalListId,
                                String listDisplayName, Set<SPListField> fieldSet,
                                SharePointListItemRow sharePointListItemRow, boolean listItemExistenceChecking) {
        getSessionFactory().isAborted();

        // These flags decide what happens when the item already exists in the target. Skip
        // recovers nothing, overwrite patches the existing item's fields and keeps its id, and
        // rename creates a second item with the recovered suffix. If checking is off, the item is
        // not found, or no behaviour matches, a plain new item is created.
        boolean needToRecoverListItem = true;
        boolean needToCreateListItem = true;
        boolean needToAddRecoveredSuffix = false;
        // Also passed to the child handlers, so they check for existing attachments and comments
        // only when the target item already existed.
        boolean targetListItemExists = false;
        // Starts as the stored external id and is replaced by the new item's id whenever an item
        // is created, so the children work on the item actually written.
        String externalListItemId = sharePointListItemRow.getExternalId();
        boolean isBehaviourSkip = isBehaviourSkip();

        if (listItemExistenceChecking) {
            targetListItemExists
                    = Objects.nonNull(getListItem(externalSiteId, actualExternalListId, externalListItemId));
            if (targetListItemExists) {
                if (isBehaviourSkip) {
                    needToRecoverListItem = false;
                } else if (isBehaviourOverwrite()) {
                    // Overwrite patches the existing item in place, so its external id stays valid
                    // for the child handlers below.
                    patchListItemFieldsBySample(externalSiteId, actualExternalListId, externalListItemId,
                                                sharePointListItemRow, fieldSet);
                    needToCreateListItem = false;
                } else if (isBehaviourRename()) {
                    needToAddRecoveredSuffix = true;
                }
            }
        }

        if (needToRecoverListItem) {
            if (needToCreateListItem) {
                ListItem listItem = createListItemBySample(externalSiteId, actualExternalListId,
                                                           sharePointListItemRow, fieldSet, needToAddRecoveredSuffix);
                externalListItemId = listItem.id;
            }

            // Attachments are restored before comments; a non-empty error message from either
            // child is passed to throwError.
            String errorMessage = recoverListItemAttachments(sharePointListItemRow.getId(), siteWebUrl, listDisplayName,
                    externalListItemId, targetListItemExists);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }

            errorMessage = recoverListItemComments(sharePointListItemRow.getId(), siteWebUrl, listDisplayName,
                    externalListItemId, targetListItemExists);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }
        }
    }

    /**
     * Builds a Graph ListItem from the stored field values converted to JSON and creates it,
     * falling back to partial saving when the failure qualifies.
     */
    private ListItem createListItemBySample(String externalSiteId, String externalListId,
                                            SharePointListItemRow listItemRow, Set<SPListField> fieldSet,
                                            boolean needToAddRecoveredSuffix) {
        ListItem listItem = new ListItem();
        listItem.fields = com.company.office365.util.Office365Util.createFieldValueSet(getFieldValueSet(fieldSet, listItemRow, needToAddRecoveredSuffix));

        return createListItem(externalSiteId, externalListId, listItem);
    }

    private ListItem getListItem(String externalSiteId, String externalListId, String externalListItemId) {
        return getSessionFactory().getGateFactory().getSharePointListItemGate()
                .getListItem(externalSiteId, externalListId, externalListItemId);
    }

    /**
     * Entries keep the order of the map returned by prepareRecoveredListItemFields. Each value
     * becomes a JSON element built from the class name stored with it, and conversion problems are
     * passed to the session factory's error method.
     */
    private LinkedHashMap<String, Object> getFieldValueSet(Set<SPListField> fieldSet,
                                                           SharePointListItemRow sharePointListItemRow,
                                                           boolean needToAddRecoveredSuffix) {
        LinkedHashMap<String, Object> fieldValueSet = new LinkedHashMap<>();
        List<SharePointListItemFieldRow> sharePointListItemFieldRows
                = obtainListItemFields(pointRow, sharePointListItemRow.getId());
        Map<String, SharePointListItemFieldDescriptor> fields
                = SharePointUtils.prepareRecoveredListItemFields(
                fieldSet, sharePointListItemFieldRows, needToAddRecoveredSuffix);
        fields.forEach((key, value) ->
            fieldValueSet.put(key, JsonUtils.convertStringToJsonElement(
                    value.getClassName(), value.getValue(), (msg, th) -> getSessionFactory().error(msg, th))));

        return fieldValueSet;
    }

    /**
     * Any Throwable from the create call, runtime errors included, goes to the partial-save
     * fallback, which decides whether to retry.
     */
    private ListItem createListItem(String siteId, String listId, ListItem listItem) {
        try {
            return getSessionFactory().getGateFactory().getSharePointListItemGate()
                    .createListItem(siteId, listId, listItem);
        } catch (Throwable t) {
            return tryToCreatePartiallySavedListItem(siteId, listId, listItem, t);
        }
    }

    private ListItem tryToCreatePartiallySavedListItem(
            String siteId, String listId, ListItem listItem, Throwable throwable) {
        // For a qualifying error, the item is first created with no fields, and the fields are
        // then patched in one by one.
        if (SharePointUtils.isEnablingToPartiallySaveListItemMsGraphThrowable(throwable)) {
            getSessionFactory().error(throwable.getMessage(), throwable);
            // The values are copied before fields is set to null, because the copy is the only
            // source left for the later patches.
            LinkedHashMap<String, Object> sourceFieldValueSet = new LinkedHashMap<>(listItem.fields.additionalDataManager());
            listItem.fields = null;
            ListItem createdListItem = getSessionFactory().getGateFactory().getSharePointListItemGate()
                    .createListItem(siteId, listId, listItem);
            // The caller's ListItem receives the fields from the last successful patch, while the
            // item returned is the one Graph created.
            listItem.fields = com.company.office365.util.Office365Util.createFieldValueSet(
                    patchPartiallySavedListItem(siteId, listId, createdListItem.id, sourceFieldValueSet));

            return createdListItem;
        } else {
            throwError(throwable);
        }
        return null;
    }

    // Fields are patched one at a time; a field whose value cannot be saved is dropped from the set.
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> patchPartiallySavedListItem(
            String siteId, String listId, String listItemId, LinkedHashMap<String, Object> sourceFieldValueSet) {
        getSessionFactory().warn(String.format(MSG_PARTIALLY_LIST_ITEM_SAVING, siteId, listId, listItemId));
        // Holds the response of the last successful patch, and stays null if every patch fails.
        LinkedHashMap<String, Object> result = null;
        LinkedHashMap<String, Object> fieldValueSet = new LinkedHashMap<>();
        // Each patch sends every field kept so far plus the new one. Example with fields A, B and
        // C where B is rejected: {A} succeeds; {A, B} fails, so B is removed; {A, C} succeeds and
        // its response is returned.
        for (Map.Entry<String, Object> field: sourceFieldValueSet.entrySet()) {
            String fieldName = field.getKey();
            Object fieldValue = field.getValue();
            fieldValueSet.put(fieldName, fieldValue);

            try {
                result = getSessionFactory().getGateFactory().getSharePointListItemGate()
                        .patchListItemFields(siteId, listId, listItemId, fieldValueSet);
            } catch (Throwable t) {
                // Only failures classified as allowing partial saving drop the field and continue;
                // any other failure goes to throwError.
                if (SharePointUtils.isEnablingToPartiallySaveListItemMsGraphThrowable(t)) {
                    getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_SAVE_LIST_ITEM_FIELD,
                            fieldValue, fieldName, siteId, listId, listItemId), t);
                    fieldValueSet.remove(fieldName);
                } else {
                    throwError(t);
                }
            }
        }

        getSessionFactory().warn(String.format(MSG_LIST_ITEM_HAS_BEEN_PARTIALLY_SAVED,
                                 siteId, listId, listItemId));
        return result;
    }

    /**
     * Overwrite path: all fields are patched in one call, without the recovered suffix because the
     * item keeps its identity, and only a failure switches to patching one field at a time.
     */
    private void patchListItemFieldsBySample(
            String externalSiteId, String externalListId, String externalListItemId,
            SharePointListItemRow sharePointListItemRow, Set<SPListField> fieldSet) {
        LinkedHashMap<String, Object> fieldValueSet = getFieldValueSet(fieldSet, sharePointListItemRow,
                                                                       false);
        try {
            getSessionFactory().getGateFactory().getSharePointListItemGate()
                    .patchListItemFields(externalSiteId, externalListId, externalListItemId, fieldValueSet);
        } catch (Throwable t) {
            tryToPatchPartiallySavedListItem(externalSiteId, externalListId, externalListItemId, fieldValueSet, t);
        }
    }

    /**
     * Uses the same classification as creation: a qualifying error is logged and the fields are
     * retried one at a time against the existing item, while any other error goes to throwError.
     */
    private void tryToPatchPartiallySavedListItem(
            String siteId, String listId, String listItemId, LinkedHashMap<String, Object> fieldValueSet,
            Throwable throwable) {
        if (SharePointUtils.isEnablingToPartiallySaveListItemMsGraphThrowable(throwable)) {
            getSessionFactory().error(throwable.getMessage(), throwable);
            patchPartiallySavedListItem(siteId, listId, listItemId, fieldValueSet);
        } else {
            throwError(throwable);
        }
    }

    /**
     * The child receives the target web URL, list display name, new external item id and backup
     * item id, then runs through handleChild, whose returned string counts as an error message
     * when non-empty.
     */
    private String recoverListItemAttachments(String listItemId, String siteWebUrl, String listDisplayName,
                                              String externalListItemId, boolean listItemAttachmentExistenceChecking) {
        sharePointListItemAttachmentRecoveryHandler.init(getSessionFactory(), siteWebUrl, externalListItemId,
                listDisplayName, listItemId, listItemAttachmentExistenceChecking);
        return handleChild(sharePointListItemAttachmentRecoveryHandler);
    }

    private String recoverListItemComments(String listItemId, String siteWebUrl, String listDisplayName,
                                              String externalListItemId, boolean listItemCommentExistenceChecking) {
        sharePointListItemCommentRecoveryHandler.init(getSessionFactory(), siteWebUrl, externalListItemId,
                listDisplayName, listItemId, listItemCommentExistenceChecking);
        return handleChild(sharePointListItemCommentRecoveryHandler);
    }
}
