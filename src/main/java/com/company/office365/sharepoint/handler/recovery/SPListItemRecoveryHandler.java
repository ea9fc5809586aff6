/*
 * Restores saved SharePoint list items into a target list through the SharePoint REST API.
 * recoverSharePointItem loads the saved item rows, optionally narrows them to requested paths, and
 * hands each row to beforeRecoverItem. That method picks create, rename, overwrite or skip.
 * recoverItem then turns every saved field row into a typed property of an SPListItem payload and
 * posts or merges it. Old-to-new item ids go into the shared patchData, attachments and comments
 * are delegated to child handlers, and ParentIDId links are patched after all items. A failed save
 * can fall back to an empty item filled field by field. One init overload must run before any
 * recovery call, because it sets the session, target list, fields and API gate that every other
 * method reads.
 */
package com.company.office365.sharepoint.handler.recovery;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.patcher.PatchData;
import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.choice.SPMultiChoiceFieldValue;
import com.company.office365.sharepoint.pojo.error.SPErrorMessage;
import com.company.office365.sharepoint.pojo.fs.SPFSItem;
import com.company.office365.sharepoint.pojo.fs.SPFSItemList;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.item.SPListItem;
import com.company.office365.sharepoint.pojo.location.SPCoordinates;
import com.company.office365.sharepoint.pojo.location.SPFieldGeolocationValue;
import com.company.office365.sharepoint.pojo.location.SPLocationValue;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookupValue;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValue;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValueList;
import com.company.office365.sharepoint.pojo.url.SPFieldUrlValue;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.nakivo.nbr.controller.data.ExtendedInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SPListItemRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * Format string for the warning logged when a folder listing or a folder creation response
     * cannot be parsed; the %s receives the server-relative path.
     */
    private static final String MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH = "Cannot obtain folder by relative path \"%s\"";
    /**
     * Library that receives re-uploaded image-column files; toImageField creates it on the target
     * site when it is missing.
     */
    private static final String SITE_ASSETS_LIST_NAME = "SiteAssets";
    /**
     * Folder inside the SiteAssets library; it holds one subfolder per target list id, and
     * uploaded images go into that subfolder.
     */
    private static final String LISTS = "Lists";

    /**
     * Field type that recoverItemField never writes, whatever value was saved for it.
     */
    private final String TAXONOMY_FIELD_TYPE = "TaxonomyFieldType";

    /**
     * Re-initialised by recoverItemAttachments for each recovered item before handleChild runs it,
     * so it carries no state from one item to the next.
     */
    @Autowired
    private SharePointListItemAttachmentRecoveryHandler sharePointListItemAttachmentRecoveryHandler;
    /**
     * Re-initialised by recoverItemComments for each recovered item, with the same existence-check
     * flag used for attachments.
     */
    @Autowired
    private SharePointListItemCommentRecoveryHandler sharePointListItemCommentRecoveryHandler;
    /**
     * Re-initialised in recoverUser for every user value that resolves to a lookup id.
     */
    @Autowired
    private SharePointSiteUsersRecoveryHandler spSiteUsersRecoveryHandler;

    /**
     * Set in both init overloads from the session's gate factory; used for item posts and merges,
     * folder listing, folder creation and file upload.
     */
    private SharePointApiGate sharePointApiGate;

    /**
     * Lazily filled cache of the source list's saved column names; see
     * getSourceSharePointColumnNames.
     */
    private Set<String> sourceSharePointColumnNames;

    /**
     * Column definitions of the target list; recoverItemField resolves each saved field by column
     * id first and by internal name second.
     */
    private Set<SPListField> fields;

    private String siteId;
    private String siteWebUrl;
    private SharePointListRow sourceList;
    private SPList targetList;
    /**
     * When false, no lookup of an existing item is made and every saved row is created as a new
     * item.
     */
    private boolean listItemExistenceChecking;

    /**
     * Id of the site as stored in the backup; passed to the site users handler so it can find
     * saved users.
     */
    private String savedSiteId;

    /**
     * Shared with the caller: collects saved-id to new-id pairs and saved parent ids, and is
     * replayed by patchParentEid after all items are saved.
     */
    private PatchData patchData;
    /**
     * Optional filter of item paths; only the first init overload sets it, and the second leaves
     * any earlier value in place.
     */
    private Set<String> listItemPaths;

    /**
     * Tri-state cache: null means unknown, so the next siteAssetsDocumentLibraryExists call asks
     * SharePoint; true or false skips that request.
     */
    private Boolean isSiteAssetsDocumentLibraryExisting;

    /**
     * Injects the SharePoint-specific error handler into the base class, replacing whatever the
     * superclass would use by default.
     */
    @Override
    @Autowired
    @Qualifier("sharePointApiErrorHandlerImpl")
    protected void setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    /**
     * Reads the column names from the DAO only on the first call for this handler instance. Each
     * call returns a new HashSet copy, so a caller that changes the returned set does not alter
     * the cache.
     */
    private Set<String> getSourceSharePointColumnNames() {
        if (isNull(sourceSharePointColumnNames)) {
            sourceSharePointColumnNames = SharePointUtils
                    .getSharePointListColumnRowNames(getSessionFactory().getDaoFactory()
                            .getSharePointListColumnDao().getListColumns(pointRow, sourceList.getExternalId()));
        }
        return new HashSet<>(sourceSharePointColumnNames);
    }

    /**
     * @param sitePath
     *            in recovery data
     * @param sitePatchData
     *            PatchData instance with all the site info
     * @param listItemPaths
     *            optional; restricts recovery to the given list items
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<SPListField> fields, String sitePath,
            String siteId, String siteWebUrl, SharePointListRow sourceList, SPList targetList,
            boolean listItemExistenceChecking, PatchData sitePatchData, Set<String> listItemPaths) {
        super.init(sessionFactory);
        this.fields = fields;
        this.siteId = siteId;
        this.siteWebUrl = siteWebUrl;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.listItemExistenceChecking = listItemExistenceChecking;
        // Only the last segment of sitePath is kept as the saved site id.
        this.savedSiteId = SharePointUtils.getLeafPathItemId(sitePath);
        this.patchData = sitePatchData;
        this.listItemPaths = listItemPaths;
        this.sharePointApiGate = getSessionFactory().getGateFactory().getSharePointApiGate();
        // A prototype handler may be reused for another site, so the SiteAssets existence flag is
        // reset and rechecked on the next image upload.
        clearSiteAssetsDocumentLibraryExistingSign();
    }

    /**
     * Overload used when the saved site id is already known; it takes no item path filter.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<SPListField> fields, String savedSiteId,
            String siteId, String siteWebUrl, SharePointListRow sourceList, SPList targetList,
            boolean listItemExistenceChecking, PatchData sitePatchData) {
        super.init(sessionFactory);
        this.fields = fields;
        this.siteId = siteId;
        this.siteWebUrl = siteWebUrl;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.listItemExistenceChecking = listItemExistenceChecking;
        this.savedSiteId = savedSiteId;
        this.patchData = sitePatchData;
        this.sharePointApiGate = getSessionFactory().getGateFactory().getSharePointApiGate();
        clearSiteAssetsDocumentLibraryExistingSign();
    }

    private void clearSiteAssetsDocumentLibraryExistingSign() {
        isSiteAssetsDocumentLibraryExisting = null;
    }

    /**
     * Entry point for one list: it restores every selected item row first, then replays the parent
     * links recorded during that pass.
     */
    @Override
    protected void recoverSharePointItem(String objectPath) {
        // Checking that the job is not aborted
        getSessionFactory().isAborted();
        getSessionFactory().info("Recovery items to list: \"{}\"", targetList.getTitle());
        // All item rows saved for the source list at this recovery point.
        List<SharePointListItemRow> listItemRows = getSessionFactory().getDaoFactory()
                .getSharePointListItemDao().getListItems(pointRow, sourceList.getExternalId());

        // A null or empty path set means every saved row is restored. Otherwise the last segment
        // of each path is converted by RowUtils.getVidId and compared with each row's getId; only
        // matching rows are kept.
        if (nonNull(listItemPaths) && !listItemPaths.isEmpty()) {
            Set<String> listItemIds = listItemPaths.stream()
                    .map(listItemPath -> RowUtils.getVidId(SharePointUtils.getLeafPathItem(listItemPath)))
                    .collect(Collectors.toSet());

            listItemRows = listItemRows.stream().filter(listItemRow -> {
                String listItemRowId = listItemRow.getId();
                return listItemIds.stream().anyMatch(listItemId -> Objects.equals(listItemId, listItemRowId));
            }).collect(Collectors.toList());
        }

        if (listItemRows.isEmpty()) {
            getSessionFactory().warn("Nothing to recovery.");
        } else {
            getSessionFactory().debug("Start to recover {} items.", listItemRows.size());
            // Rows are processed one at a time in DAO order; an exception from throwError stops
            // the remaining rows.
            listItemRows.forEach(this::beforeRecoverItem);
            // Runs after the loop, so every selected item has been saved and mapped in patchData
            // before any ParentIDId is written.
            if (patchData.hasParents()) {
                patchData.getPatchMap().forEach(this::patchParentEid);
            }
        }
    }

    /**
     * Decides the outcome of one saved row, saves it, then restores its attachments and comments
     * against the resulting target id.
     */
    private void beforeRecoverItem(SharePointListItemRow itemRow) {
        // Checking that the job is not aborted
        getSessionFactory().isAborted();
        getSessionFactory().debug("Prepare list item #{}: \"{}\"", itemRow.getExternalId(), itemRow.getId());
        List<SharePointListItemFieldRow> savedItems = getSessionFactory().getDaoFactory()
                .getSharePointListItemFieldDao().getListItemFields(pointRow, itemRow.getId());
        getSessionFactory().debug("List item data count: {}", savedItems.size());

        // The GUID is deterministic. The same external id, creation value and checksum always give
        // the same SHA-256 hex string, and UUID.nameUUIDFromBytes turns that into the same
        // version-3 UUID. New items are stored with this GUID, so a later run can still find an
        // item whose numeric id changed on the target.
        String fullUuidKey = itemRow.getExternalId() + itemRow.getCreated() + itemRow.getChecksum();
        String sha256hex = DigestUtils.sha256Hex(fullUuidKey);
        UUID uuid = UUID.nameUUIDFromBytes(sha256hex.getBytes());

        // Item id
        String externalItemId = null;
        String fixedExternalItemId = null;
        boolean isOriginalExists = false;
        boolean wasUuidKey = false;

        // Without existence checking, externalItemId stays null until one of the recoverItem calls
        // below sets it.
        if (listItemExistenceChecking) {
            externalItemId = itemRow.getExternalId();

            ImmutablePair<SPListItem, Boolean> pair = getOriginalItem(externalItemId, uuid.toString());
            SPListItem returnedItem = pair.getLeft();
            wasUuidKey = pair.getRight();
            isOriginalExists = nonNull(returnedItem);

            // A match found by GUID comes back as a "results" array. The Id of its first entry is
            // the item's id on the target, which can differ from the saved external id, so
            // overwrite must use it.
            if (isOriginalExists && wasUuidKey
                    && returnedItem.getAdditionalProperties().get("results") instanceof ArrayList) {
                ArrayList<?> results = (ArrayList<?>) returnedItem.getAdditionalProperties().get("results");
                if (!results.isEmpty()) {
                    fixedExternalItemId = ((LinkedHashMap<?, ?>) results.get(0)).get("Id").toString();
                }
            }

            getSessionFactory().info(isOriginalExists ? "Original item found" : "Original item not found");
        }

        // Attachments and comments are checked for duplicates only when the item already exists on
        // the target; a freshly created item cannot have any.
        boolean listItemAttachmentExistenceChecking = listItemExistenceChecking && isOriginalExists;
        boolean recoverListItemAdditionalData = true;
        // Rename creates a second item whose Title is renamed; skip maps the id to itself and
        // restores nothing more; overwrite merges the saved values into the existing item.
        if (isOriginalExists) {
            if (isBehaviourRename()) {
                getSessionFactory().debug("Rename item");
                externalItemId = recoverItem(savedItems, itemRow.getExternalId(), itemRow.getExternalId(), true, true,
                        uuid.toString(), false);
                // The renamed copy is a new item, so existence checks for its attachments and
                // comments are turned off.
                listItemAttachmentExistenceChecking = false; // Do not check attachment existence
            } else if (isBehaviourSkip()) {
                recoverListItemAdditionalData = false;
                getSessionFactory().debug("Skip item");
                // The identity mapping keeps patchParentEid able to reference the skipped item by
                // its saved id.
                patchData.savePatchEid(itemRow.getExternalId(), itemRow.getExternalId());
            } else if (isBehaviourOverwrite()) {
                getSessionFactory().debug("Overwrite item");

                // If the item was found by GUID, its current target id is merged into; otherwise
                // the saved id is used, because the lookup by that id succeeded.
                String localFixedExternalItemId = wasUuidKey ? fixedExternalItemId : itemRow.getExternalId();
                externalItemId = recoverItem(savedItems, itemRow.getExternalId(), localFixedExternalItemId, false,
                        false, uuid.toString(), false);
            }
        } else {
            // The item is missing or was not looked up, so it is created and stamped with the
            // GUID.
            externalItemId = recoverItem(savedItems, itemRow.getExternalId(), itemRow.getExternalId(), false, true,
                    uuid.toString(), false);
        }
        // externalItemId is null when the save returned no id or hit a 403; in those cases, and
        // for skipped items, attachments and comments are not restored.
        if (nonNull(externalItemId) && recoverListItemAdditionalData) {
            String listItemId = itemRow.getId();
            // Attachments run before comments. Any non-empty message returned by a child handler
            // is passed to throwError.
            String errorMessage = recoverItemAttachments(listItemId, externalItemId,
                    listItemAttachmentExistenceChecking);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }
            // Comments reuse the attachment existence flag, so they are checked only when the item
            // was found and not renamed.
            errorMessage = recoverItemComments(listItemId, externalItemId, listItemAttachmentExistenceChecking);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }
        }
    }

    /**
     * Public entry point used for document library items that already exist on the target: it
     * always merges into targetItemId and never creates an item. The GUID computed here is passed
     * to recoverItem, but GUID is only written when creating, which this path never does.
     * isDocumentLibrary=true keeps the processed-lists counter unchanged.
     */
    public void recoverItemForDocumentLibrary(SharePointListItemRow itemRow, String targetItemId) {
        // Checking that the job is not aborted
        getSessionFactory().isAborted();

        // Field rows with these names, compared case-insensitively, are never merged into document
        // library items; rows with a null name are dropped as well.
        List<String> unnecessaryFields = Arrays.asList("MediaServiceImageTags", "FileLeafRef", "TaxCatchAllId",
                "TaxCatchAll");

        List<SharePointListItemFieldRow> savedItems = getSessionFactory().getDaoFactory()
                .getSharePointListItemFieldDao().getListItemFields(pointRow, itemRow.getId());
        getSessionFactory().debug("List item data count: {}", savedItems.size());

        String fullUuidKey = itemRow.getExternalId() + itemRow.getCreated() + itemRow.getChecksum();
        String sha256hex = DigestUtils.sha256Hex(fullUuidKey);
        UUID uuid = UUID.nameUUIDFromBytes(sha256hex.getBytes());

        getSessionFactory().debug("Overwrite item");

        List<SharePointListItemFieldRow> filteredItems = savedItems.stream()
                .filter(item -> item.getName() != null && unnecessaryFields.stream()
                        .noneMatch(field -> field.equalsIgnoreCase(item.getName())))
                .collect(Collectors.toList());

        recoverItem(filteredItems, itemRow.getExternalId(), targetItemId, false, false, uuid.toString(), true);

    }

    /**
     * Merges a payload holding only ParentIDId into the target item itemEid. If parentEid is
     * empty, a warning is logged and a payload without properties is still merged. A non-numeric
     * parentEid makes Integer.valueOf throw NumberFormatException.
     */
    private void patchParentEid(String itemEid, String parentEid) {
        // Checking that the job is not aborted
        getSessionFactory().isAborted();

        String listItemEntityTypeFullName = targetList.getListItemEntityTypeFullName();

        // The empty payload is used only if the merge fails and updateListItem falls back to
        // field-by-field patching.
        SPListItem emptyRecoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);
        SPListItem recoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);

        if (StringUtils.notEmpty(parentEid)) {
            recoveryObject.setAdditionalProperty("ParentIDId", Integer.valueOf(parentEid));
        } else {
            getSessionFactory().warn("ParentEid is null for itemEid=\"{}\"", itemEid);
        }

        updateListItem(itemEid, emptyRecoveryObject, recoveryObject);
    }

    /**
     * The list identifier passed to the child is the title alone, or "title$$id" when the target
     * list has an id. The returned String comes from handleChild and is treated as an error by the
     * caller when non-empty.
     */
    private String recoverItemAttachments(String listItemId, String listItemEid,
            boolean listItemAttachmentExistenceChecking) {
        getSessionFactory().debug("Start to recover attachments");
        String listTitleCustom = targetList.getTitle();
        if (nonNull(targetList.getId())) {
            listTitleCustom = listTitleCustom + "$$" + targetList.getId();
        }

        sharePointListItemAttachmentRecoveryHandler.init(getSessionFactory(), siteWebUrl, listItemEid, listTitleCustom,
                listItemId, listItemAttachmentExistenceChecking);
        return handleChild(sharePointListItemAttachmentRecoveryHandler);
    }

    /**
     * Same list identifier rule as recoverItemAttachments, but the comment handler is run.
     */
    private String recoverItemComments(String listItemId, String listItemEid,
            boolean listItemCommentExistenceChecking) {
        getSessionFactory().debug("Start to recover comments");
        String listTitleCustom = targetList.getTitle();
        if (nonNull(targetList.getId())) {
            listTitleCustom = listTitleCustom + "$$" + targetList.getId();
        }
        sharePointListItemCommentRecoveryHandler.init(getSessionFactory(), siteWebUrl, listItemEid, listTitleCustom,
                listItemId, listItemCommentExistenceChecking);
        return handleChild(sharePointListItemCommentRecoveryHandler);
    }

    /**
     * Builds the payload and saves it. listItemEid is the saved id, used for field lookups and for
     * the patchData key. listItemEidForSaveListItem is the target id to merge into, or the value
     * passed through when creating. It returns the target id, or null when nothing was saved.
     */
    private String recoverItem(List<SharePointListItemFieldRow> savedFieldValues, String listItemEid,
            String listItemEidForSaveListItem, boolean isRenameItem, boolean isCreateNew, String uuidKey,
            boolean isDocumentLibrary) {
        String listItemEntityTypeFullName = targetList.getListItemEntityTypeFullName();
        SPListItem emptyRecoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);
        SPListItem recoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);

        // For a plain overwrite, each column that the source item currently has but that has no
        // saved row gets a row with a null value, so the merge writes null into it. Names are
        // matched case-insensitively. The savedFieldValues list passed in is extended in place, so
        // it must be modifiable.
        if (!isRenameItem && !isCreateNew) {
            var sourceListItemFields = getSourceListItemFields(listItemEid);
            if (!sourceListItemFields.isEmpty()) {
                sourceListItemFields.entrySet().stream()
                        .filter(e -> savedFieldValues.stream()
                                .noneMatch(listItemFieldRow -> e.getKey().equalsIgnoreCase(listItemFieldRow.getName())))
                        .forEach(e -> {
                            var sharePointListItemFieldDescriptor = e.getValue();
                            var listItemFieldRow = new SharePointListItemFieldRow();

                            listItemFieldRow.setName(sharePointListItemFieldDescriptor.getName());
                            listItemFieldRow.setClassName(sharePointListItemFieldDescriptor.getClassName());
                            listItemFieldRow.setValue(null);

                            savedFieldValues.add(listItemFieldRow);
                        });
            }
        }

        // Every saved row, including the null rows just added, goes through recoverItemField,
        // which filters and converts it into recoveryObject.
        savedFieldValues.forEach(field -> recoverItemField(listItemEid, isRenameItem, recoveryObject, field));
        // GUID is set only on creation, so getOriginalItem can later find this item by GUID.
        if (isCreateNew && nonNull(uuidKey) && !uuidKey.isEmpty()) {
            recoveryObject.setAdditionalProperty("GUID", uuidKey);
        }
        String newItemEid;
        try {
            // A 403 from SharePoint is logged as a warning and makes this method return null, so
            // the item is skipped rather than failing the job; any other Throwable is rethrown.
            newItemEid = handleError(
                    () -> saveListItem(isCreateNew, listItemEidForSaveListItem, emptyRecoveryObject, recoveryObject));
        } catch (Throwable t) {
            if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(t)) {
                getSessionFactory().warn("List item was not created due to access denied (403). listItemEid={}",
                        listItemEidForSaveListItem);
                return null;
            }
            throw t;
        }

        // The saved-to-target id pair is recorded for parent patching. Each list item saved, but
        // no document library item, increments the processed counter.
        if (newItemEid != null) {
            patchData.savePatchEid(listItemEid, newItemEid);
            if (!isDocumentLibrary) {
                getSessionFactory().getDetailedLists().getProcessedCount().incrementAndGet();
            }
            return newItemEid;
        }
        return null;
    }

    /**
     * Reads the item's current state from the source site using the saved column names.
     * SharePointUtils.getListItemFields converts it into descriptors keyed by field name, which
     * recoverItem compares with the saved rows.
     */
    private Map<String, SharePointListItemFieldDescriptor> getSourceListItemFields(String externalListItemId) {
        return SharePointUtils.getListItemFields(getSessionFactory().getGateFactory()
                .getSharePointListItemGate().getListItem(sourceList.getExternalSiteId(), sourceList.getExternalId(),
                        externalListItemId, getSourceSharePointColumnNames()),
                fields, true);
    }

    /**
     * Maps one saved row to a target column and writes its converted value into the payload. The
     * key is normalised first, for example "EditorLookupId" becomes "Editor". The column is
     * resolved by saved column id, then by that normalised key as an internal name.
     */
    private void recoverItemField(String listItemEid, boolean isRenameItem, SPListItem recoveryObject,
            SharePointListItemFieldRow field) {
        String key = field.getName();
        if (key.endsWith("LookupId")) {
            key = key.replace("LookupId", "");
        }
        SPListField spListField = getListFieldById(field.getExternalListColumnId());
        if (isNull(spListField)) {
            spListField = getListFieldByName(key);
        }

        if (nonNull(spListField)) {
            String internalName = spListField.getInternalName();
            SPListField finalSpListField = spListField;
            // A field is skipped when it is hidden and its id equals the getTextField value of any
            // field in fields, or when its type is TaxonomyFieldType.
            boolean isNotTaxonomyFieldType = fields.stream().noneMatch(
                    f -> finalSpListField.getId().equals(f.getTextField()) && finalSpListField.isHidden())
                    && !finalSpListField.getTypeAsString().equals(TAXONOMY_FIELD_TYPE);
            // Read-only columns and the Attachments and MetaInfo columns are never sent;
            // attachments are restored separately by the child handler.
            if (!spListField.isReadOnlyField() && !internalName.equals("Attachments")
                    && !internalName.equals("MetaInfo") && isNotTaxonomyFieldType) {
                String value = parseValue(field.getValue());
                // Only the Title of the copy made by the rename behaviour is changed, through
                // Office365Util.rename.
                if (internalName.equals("Title") && isRenameItem) {
                    value = Office365Util.rename(value);
                }

                saveFieldValue(recoveryObject, spListField, spListField.getEntityPropertyName(), value, listItemEid);
            }
        } else {
            // ParentIDId has no matching target column. Its saved value is stored in patchData and
            // applied by patchParentEid once all items exist.
            if ("ParentIDId".equals(key)) {
                patchData.saveParentEid(listItemEid, field.getValue());
            } else {
                getSessionFactory().warn("Cannot find \"{}\" field configuration", key);
            }
        }
    }

    /**
     * Creating returns the id from the POST response, or null if the response could not be parsed.
     * Updating always returns the given id, because updateListItem handles failures itself and
     * either falls back to partial patching or throws.
     */
    private String saveListItem(boolean isCreateNew, String listItemEid, SPListItem emptyRecoveryObject,
            SPListItem recoveryObject) {
        String newItemEid = null;
        if (isCreateNew) {
            SPListItem spListItem = createListItem(listItemEid, emptyRecoveryObject, recoveryObject);
            if (nonNull(spListItem)) {
                newItemEid = spListItem.getId().toString();
            }
        } else {
            updateListItem(listItemEid, emptyRecoveryObject, recoveryObject);
            newItemEid = listItemEid;
        }
        return newItemEid;
    }

    /**
     * Converts value according to the column's OData metadata type and stores it under key, the
     * column's entity property name. Some branches set the property only when conversion succeeds,
     * while others may set null.
     */
    private void saveFieldValue(SPListItem recoveryObject, SPListField field, String key, String value,
            String listItemEid) {
        String type = field.getMetadata().getType();
        getSessionFactory().debug("Save value \"{}\" for field \"{}\" with type \"{}\".", value, key, type);

        switch (type) {
        // A null result, meaning the value could not be parsed, is still stored and sent as null.
        case "SP.Taxonomy.TaxonomyField": {
            SPTaxonomyFieldValueList taxonomyValue = toTaxonomyFieldValueData(key, value);
            recoveryObject.setAdditionalProperty(key, taxonomyValue);
            break;
        }
        // User columns are stored under key+"Id" as target-site user ids, resolved through
        // recoverUser.
        case "SP.FieldUser": {
            toPossibleMultiplyValueLookupData(recoveryObject, field, key, value, this::recoverUser);
            break;
        }
        // Lookup columns reuse the saved lookup id unchanged, under key+"Id".
        case "SP.FieldLookup": {
            toPossibleMultiplyValueLookupData(recoveryObject, field, key, value, this::getLookupId);
            break;
        }
        // The property is left out when the URL value cannot be parsed; toUrlData is called a
        // second time to produce the stored object.
        case "SP.FieldUrl":
            SPFieldUrlValue urlValue = toUrlData(key, value);
            if (nonNull(urlValue)) {
                recoveryObject.setAdditionalProperty(key, toUrlData(key, value));
            }
            break;
        // Stored as a JSON string, or as null when the saved value cannot be parsed.
        case "SP.FieldLocation":
            recoveryObject.setAdditionalProperty(key, toLocationValue(key, value));
            break;
        // The property is left out only when the saved value cannot be parsed at all.
        case "SP.FieldGeolocation":
            SPFieldGeolocationValue geolocationValue = toGeolocation(key, value);
            if (nonNull(geolocationValue)) {
                recoveryObject.setAdditionalProperty(key, geolocationValue);
            }
            break;
        case "SP.FieldMultiLineText":
            // An image column stores JSON with a file name. The image is re-uploaded and the value
            // replaced by JSON for the new file. If the upload throws, the value becomes null and
            // the field is omitted. Other text gets the two-backslash sequence before &quot;
            // removed and \" turned into plain quotes.
            final SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(value);
            if (nonNull(imageFieldValue) && nonNull(imageFieldValue.getFileName())) {
                try {
                    value = toImageField(key, imageFieldValue, listItemEid, field.getInternalName());
                } catch (Exception e) {
                    value = null;
                }
            } else if (nonNull(value)) {
                value = value.replace("\\\\&quot;", "").replace("\\\"", "\"");
            }
            if (nonNull(value)) {
                recoveryObject.setAdditionalProperty(key, value);
            }
            break;
        // toMultiChoiceFieldValue has no failure branch, so this property is always set.
        case "SP.FieldMultiChoice":
            SPMultiChoiceFieldValue multiChoiceFieldValue = toMultiChoiceFieldValue(value);
            recoveryObject.setAdditionalProperty(key, multiChoiceFieldValue);
            break;
        // Computed columns are derived by SharePoint, so nothing is written for them.
        case "SP.FieldComputed":
            getSessionFactory().debug("Skip computed fields");
            break;
        // Any other type, such as text, number or boolean, is sent as the string from parseValue,
        // or as null.
        default:
            recoveryObject.setAdditionalProperty(key, value);
            break;
        }
    }


    /**
     * The property name gets the suffix "Id", for example "AssignedTo" becomes "AssignedToId". A
     * multi-value column receives a Collection(Edm.Int32) object, and a single-value column
     * receives one Integer from toId, possibly null.
     */
    private void toPossibleMultiplyValueLookupData(SPListItem recoveryObject,
                                                   SPListField field,
                                                   String key, String value,
                                                   BiFunction<String, String, Integer> toId) {
        String keyId = key + "Id";
        if (field.isAllowMultiplyValue()) {
            recoveryObject.setAdditionalProperty(keyId, toEdmInt32Collection(key, value, toId));
        } else {
            recoveryObject.setAdditionalProperty(keyId, toId.apply(key, value));
        }
    }

    /**
     * Converts a saved multi-value lookup or user value into an Edm.Int32 collection. Each array
     * element's JSON text is passed to toId, and elements that yield null are dropped. If the
     * value is not valid JSON, it is split on a comma followed by whitespace or "}". The text
     * after "=" in each piece that contains a space is wrapped in quotes, and Gson parses the
     * result again. A JsonSyntaxException from that second parse propagates.
     */
    private SPFieldLookupValue toEdmInt32Collection(String key, String value, BiFunction<String, String, Integer> toId) {
        SPFieldLookupValue edmInt32Collection = null;
        JsonArray jsonElements;
        try {
            jsonElements = JsonUtils.convertStringToJsonArray(value);
        } catch (JsonSyntaxException ex) {
            String s = value;
            String[] split = s.split(",(\\s|})");
            for (String string : split) {
                if (string.trim().contains(" ")) {
                    String val = string.substring(string.indexOf("=") + 1);
                    s = s.replace(val, "\"" + val + "\"");
                }
            }
            jsonElements = new Gson().fromJson(s, JsonArray.class);
        }
        if (nonNull(jsonElements)) {
            edmInt32Collection = new SPFieldLookupValue();
            SPMetadata metadata = new SPMetadata();
            metadata.setType(String.format("Collection(%s)", "Edm.Int32"));
            edmInt32Collection.setMetadata(metadata);

            List<Integer> result = StreamSupport.stream(jsonElements.spliterator(), false)
                    .map(jsonElement -> toId.apply(key, jsonElement.toString()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            edmInt32Collection.setResult(result);
        } else {
            logCannotConvertValueToFieldData(key, value);
        }
        return edmInt32Collection;
    }

    /**
     * Shared warning for all values that cannot be converted; the callers return null after it.
     */
    private void logCannotConvertValueToFieldData(String key, String value) {
        getSessionFactory().warn("Cannot convert value \"{}\" to data for field \"{}\"", value, key);
    }

    /**
     * Returns the target-site id for a saved user value. The saved user is first restored by the
     * site users handler, then looked up by login name in the site user information list, and the
     * first match's id wins. Without a match, the restored user's own id is used.
     */
    private Integer recoverUser(String key, String userData) {
        Integer recoveredUserId = null;
        Integer userEid = getLookupId(key, userData);
        if (nonNull(userEid)) {
            spSiteUsersRecoveryHandler.init(getSessionFactory(), siteWebUrl, savedSiteId);
            SPUser recoveredUser = spSiteUsersRecoveryHandler.recoveryUser(String.valueOf(userEid));
            if (nonNull(recoveredUser)) {
                String loginName = recoveredUser.getLoginName();
                String oData = getSessionFactory().getGateFactory().getSharePointApiGate()
                        .getUserFromSiteUserInfoListByLoginName(siteWebUrl, loginName);
                List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
                if (nonNull(spUserList) && !spUserList.isEmpty()) {
                    recoveredUserId = spUserList.get(0).getId();
                } else {
                    recoveredUserId = recoveredUser.getId();
                }
            } else {
                // If the user could not be restored, its logon name is looked up in the site user
                // list. When it is absent there, the user is POSTed to the site with that
                // LoginName, and the list is read again to get the new id.
                String logonName = spSiteUsersRecoveryHandler.getLogonName(String.valueOf(userEid));
                if (logonName != null && !logonName.isEmpty()) {
                    String oData = getSessionFactory().getGateFactory().getSharePointApiGate()
                            .getUserFromSiteUserInfoListByLoginName(siteWebUrl, logonName);
                    List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
                    if (nonNull(spUserList) && !spUserList.isEmpty()) {
                        recoveredUserId = spUserList.get(0).getId();
                    } else {
                        // Add the user to the site by login name
                        Gson gson = SerializationUtils.getSharedGsonInstance();
                        JsonObject postedBodyObj = new JsonObject();
                        postedBodyObj.addProperty("LoginName", logonName);
                        postedBodyObj.add("__metadata",
                                gson.fromJson("{ \"type\": \"SP.User\" }",
                                        JsonObject.class).getAsJsonObject());
                        String jsonData = gson.toJson(postedBodyObj);
                        String result = getSessionFactory()
                                .getGateFactory().getSharePointApiGate()
                                .postUserToSite(siteWebUrl, jsonData);
                        if (nonNull(result)) {
                            // Check new Id
                            String newAddedUserToSite = getSessionFactory()
                                    .getGateFactory().getSharePointApiGate()
                                    .getUserFromSiteUserInfoListByLoginName(siteWebUrl, logonName);
                            List<SPUser> newAddedSpUserList = JsonMapper.toSPUserList(newAddedUserToSite);
                            if (nonNull(newAddedSpUserList) && !newAddedSpUserList.isEmpty()) {
                                recoveredUserId = newAddedSpUserList.get(0).getId();
                            }
                        }
                    }
                } else {
                    // There is no way to recovery user by id. We will try to recover user with original id
                    recoveredUserId = userEid;
                }
            }
        }
        // recoveredUserId is null when the saved value has no lookup id or when adding the user to
        // the site yields no id.
        if (isNull(recoveredUserId)) {
            logCannotConvertValueToFieldData(key, userData);
        }
        return recoveredUserId;
    }

    /**
     * Accepts either a JSON list of taxonomy values or one taxonomy object, which becomes a
     * one-element list. The result is typed Collection(SP.Taxonomy.TaxonomyFieldValue), and an
     * empty list gives an empty result. When neither form parses, a warning is logged and null is
     * returned.
     */
    private SPTaxonomyFieldValueList toTaxonomyFieldValueData(String key, String value) {
        List<SPTaxonomyFieldValue> taxonomyValues = JsonMapper.toSPTaxonomyFieldValueList(value);
        if (isNull(taxonomyValues)) {
            SPTaxonomyFieldValue singleTaxonomyValue = JsonMapper.toSPTaxonomyFieldValue(value);
            if (nonNull(singleTaxonomyValue)) {
                taxonomyValues = new ArrayList<>();
                taxonomyValues.add(singleTaxonomyValue);
            }
        }

        if (nonNull(taxonomyValues)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType(String.format("Collection(%s)", "SP.Taxonomy.TaxonomyFieldValue"));
            SPTaxonomyFieldValueList taxonomyValueList = new SPTaxonomyFieldValueList();
            taxonomyValueList.setMetadata(metadata);
            if (taxonomyValues.size() > 0) {
                taxonomyValues.forEach(field -> taxonomyValueList.getResult().add(field));
            } else {
                taxonomyValueList.setResult(new ArrayList<>());
            }
            return taxonomyValueList;
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Parses the saved location, sets its EntityType to "CustomEntity" and serialises it back to a
     * JSON string, which is what the payload stores.
     */
    private String toLocationValue(String key, String value) {
        SPLocationValue fieldLocation = JsonMapper.toSPLocationValue(value);
        if (nonNull(fieldLocation)) {
            fieldLocation.setEntityType("CustomEntity");
            return JsonMapper.toString(fieldLocation);
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Builds an SP.FieldGeolocationValue, copying Latitude and Longitude only when the parsed
     * location has those keys. A parsed value without Coordinates still yields an object with
     * neither coordinate set, so the caller writes it anyway.
     */
    private SPFieldGeolocationValue toGeolocation(String key, String value) {
        SPFieldGeolocationValue geolocationValue = null;
        final SPLocationValue fieldGeolocation = JsonMapper.toSPLocationValue(value);
        if (nonNull(fieldGeolocation)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType("SP.FieldGeolocationValue");

            geolocationValue = new SPFieldGeolocationValue();
            geolocationValue.setMetadata(metadata);
            if (fieldGeolocation.contains("Coordinates")) {
                SPCoordinates coordinates = fieldGeolocation.getCoordinates();
                if (coordinates.contains("Latitude")) {
                    geolocationValue.setLatitude(fieldGeolocation.getCoordinates().getLatitude());
                }
                if (coordinates.contains("Longitude")) {
                    geolocationValue.setLongitude(fieldGeolocation.getCoordinates().getLongitude());
                }
            } else {
                getSessionFactory().warn("Cannot obtain useful information from \"{}\" for {} field \"{}\"", value,
                        "geolocation", key);
            }
        } else {
            logCannotConvertValueToFieldData(key, value);
        }
        return geolocationValue;
    }

    /**
     * Wraps the string list parsed from value as Collection(Edm.String); whatever
     * JsonMapper.toStringList returns becomes the results as-is.
     */
    private SPMultiChoiceFieldValue toMultiChoiceFieldValue(String value) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType("Collection(Edm.String)");
        SPMultiChoiceFieldValue multiChoiceFieldValue = new SPMultiChoiceFieldValue();
        multiChoiceFieldValue.setResults(JsonMapper.toStringList(value));
        multiChoiceFieldValue.setMetadata(metadata);
        return multiChoiceFieldValue;
    }

    /**
     * Parses a URL column value. A JSON object supplies Description and Url directly. Text that is
     * not JSON is read as a map dump. For example, "{Description=Home, Url=/sites/x?a=b}" loses
     * its outer braces and is split on ", ". Each piece is then split at its first "=" only, so
     * Url keeps "/sites/x?a=b". A null or empty value gives no object, a warning is logged, and
     * null is returned.
     */
    private SPFieldUrlValue toUrlData(String key, String value) {
        SPFieldUrlValue fieldUrl = null;
        try {
            final Gson gson = SerializationUtils.getSharedGsonInstance();
            JsonObject keyValuePairs = gson.fromJson(value, JsonObject.class);
            if (nonNull(keyValuePairs) && !keyValuePairs.isEmpty()) {
                fieldUrl = new SPFieldUrlValue();
                fieldUrl.setDescription(keyValuePairs.get("Description").getAsString());
                fieldUrl.setUrl(keyValuePairs.get("Url").getAsString());
            }
        } catch (JsonSyntaxException ex) {
            String raw = value;
            raw = raw.substring(1, raw.length() - 1);

            Map<String, String> map = Arrays.stream(raw.split(", ")).map(entry -> entry.split("=", 2))
                    .collect(Collectors.toMap(e -> e[0], e -> e[1]));
            if (!map.isEmpty()) {
                fieldUrl = new SPFieldUrlValue();
                fieldUrl.setDescription(map.get("Description"));
                fieldUrl.setUrl(map.get("Url"));
            }
        }
        if (nonNull(fieldUrl)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType("SP.FieldUrlValue");
            fieldUrl.setMetadata(metadata);
            return fieldUrl;
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Parses "{a=1, b: 2}" into {a=1, b=2}. The braces are removed, and the text is split on
     * commas with any following spaces. Each pair is split once on "=" when it contains one,
     * otherwise on ":", and both sides are trimmed. Pairs with no separator are ignored, and input
     * that is empty or not wrapped in braces gives an empty map.
     */
    protected Map<String, String> extractKeyValuePairs(String input) {
        Map<String, String> result = new HashMap<>();
        if (StringUtils.isEmpty(input) || !input.startsWith("{") || !input.endsWith("}")) {
            return result;
        }
        String[] pairs = input.substring(1, input.length() - 1).split(",\\s*");
        for (String pair : pairs) {
            String[] keyValue = pair.split(pair.contains("=") ? "=" : ":", 2);
            if (keyValue.length == 2) {
                result.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        return result;
    }

    /**
     * Reads LookupId from a saved lookup JSON object; the value is null, with a warning, when the
     * text cannot be mapped.
     */
    private Integer getLookupId(String key, String value) {
        SPFieldLookup spFieldLookup = JsonMapper.toSPLookup(value);
        if (nonNull(spFieldLookup)) {
            return spFieldLookup.getLookupId();
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Re-uploads a saved image-column file into SiteAssets/Lists/<target list id> and returns JSON
     * describing the uploaded copy. The file name first loses any "(recovered …)" timestamp
     * suffix, then gets a fresh rename, and ":" becomes "-". ServerUrl is the site web URL with
     * the site path removed, leaving scheme and host. If the folder or upload fails, the original
     * image JSON is returned after a warning.
     */
    private String toImageField(String key, SPImageFieldValue imageField, String listItemEid, String imageId) {
        String result = null;
        getSessionFactory().debug("Recover image for field \"{}\".", key);
        // requireNonNull throws when siteWebUrl cannot be parsed; saveFieldValue catches that and
        // omits the field.
        URL siteUrl = requireNonNull(getSiteUrl());
        if (ensureSiteAssetsDocumentLibraryFolderExists(siteUrl)) {
            String newName = renameFile(imageField.getFileName().replaceAll("\\(recovered \\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2}\\)", ""));
            newName = newName.replace(":", "-");
            SPFSItem uploadedItem = uploadItemToLibrary(siteUrl, getImageFile(listItemEid, imageId), newName);
            if (nonNull(uploadedItem)) {
                SPImageFieldValue newImage = new SPImageFieldValue();
                newImage.setFileName(uploadedItem.getName());
                newImage.setServerRelativeUrl(uploadedItem.getServerRelativeUrl());
                newImage.setId(uploadedItem.getUniqueId());
                newImage.setUniqueId(uploadedItem.getUniqueId());
                newImage.setServerUrl(siteWebUrl.replace(siteUrl.getPath(), ""));
                newImage.setFieldName(key);
                result = JsonMapper.toString(newImage);
            }
        }
        if (isNull(result)) {
            String errorMessage = String.format("Cannot upload image to image column \"%s\" with list item id \"%s\"", key, listItemEid);
            getSessionFactory().warn(errorMessage);
        }
        return nonNull(result) ? result : JsonMapper.toString(imageField);
    }

    /**
     * Finds the saved image blob by repository type. SaaS repositories use the
     * OFFICE365_LIST_ITEM_IMAGE prefix formatted with the item id and image id. Stream
     * repositories use the image stub and the short prefix. Any other repository type throws an
     * unsupported exception.
     */
    private File getImageFile(String listItemEid, String imageId) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return getSessionFactory().getDaoFactory().getFileDao()
                    .getFile(sourceList, pointRow,
                            String.format(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE.getPrefix(), listItemEid, imageId));
        }
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return getSessionFactory().getDaoFactory().getFileDao()
                    .getFile(SharePointUtils.getImageStub(getSessionFactory(), sourceList, listItemEid, imageId),
                            pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT);
        }
        throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
    }

    /**
     * Makes sure the path SiteAssets/Lists/<target list id> exists, creating the library and each
     * missing folder in turn. It returns true only if the final folder already existed or was
     * created.
     */
    private boolean ensureSiteAssetsDocumentLibraryFolderExists(URL siteUrl) {
        if (!siteAssetsDocumentLibraryExists()) {
            getSessionFactory().getGateFactory().getSharePointListGate()
                    .createDocumentLibraryList(siteId, SITE_ASSETS_LIST_NAME, SITE_ASSETS_LIST_NAME, null);
            isSiteAssetsDocumentLibraryExisting = true;
        }

        // An empty or unreadable library listing counts as failure; the cached flag is reset so
        // the next image rechecks the library.
        SPFSItemList siteAssetsDocumentLibraryChildItems = getNotEmptyChildItems(
                getSiteAssetsDocumentLibraryPath(siteUrl));
        boolean result = nonNull(siteAssetsDocumentLibraryChildItems);
        if (result) {
            String siteAssetsDocumentLibraryPath = getSiteAssetsDocumentLibraryPath(siteUrl);
            result = siteAssetsDocumentLibraryChildItems.containsItem(LISTS);
            if (!result) {
                result = nonNull(createFolder(siteAssetsDocumentLibraryPath, LISTS));
            }
            if (result) {
                SPFSItemList childItems = getChildItems(siteAssetsDocumentLibraryPath + "/" + LISTS);
                result = nonNull(childItems);
                if (result) {
                    String targetListId = targetList.getId();
                    if (!childItems.containsItem(targetListId)) {
                        result = nonNull(createFolder(siteAssetsDocumentLibraryPath + "/" + LISTS, targetListId));
                    }
                }
            }
        } else {
            clearSiteAssetsDocumentLibraryExistingSign();
        }
        return result;
    }

    /**
     * Asks SharePoint at most once per site; ensureSiteAssetsDocumentLibraryFolderExists and the
     * init methods reset the cached answer.
     */
    private boolean siteAssetsDocumentLibraryExists() {
        if (isNull(isSiteAssetsDocumentLibraryExisting)) {
            isSiteAssetsDocumentLibraryExisting = getSessionFactory().getGateFactory()
                    .getSharePointListGate().isListExistingByName(siteId, SITE_ASSETS_LIST_NAME);
        }
        return isSiteAssetsDocumentLibraryExisting;
    }

    private String getSiteAssetsDocumentLibraryPath(URL siteUrl) {
        return siteUrl.getPath() + "/" + SITE_ASSETS_LIST_NAME;
    }

    /**
     * Encodes siteWebUrl before parsing it. A malformed URL is logged as an error and gives null.
     */
    private URL getSiteUrl() {
        try {
            return new URL(SharePointUtils.encodeUrl(siteWebUrl));
        } catch (MalformedURLException e) {
            getSessionFactory().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uploads under <site path>/SiteAssets/Lists/<target list id>, the folder prepared by
     * ensureSiteAssetsDocumentLibraryFolderExists, and returns the parsed file item, or null if
     * the response does not parse.
     */
    private SPFSItem uploadItemToLibrary(URL site, File file, String recoveredFileName) {
        return JsonMapper.toSPFSItem(sharePointApiGate.addFile(siteWebUrl, String.format("%s/%s/%s/%s", site.getPath(),
                SITE_ASSETS_LIST_NAME, LISTS, targetList.getId()), recoveredFileName, file));
    }

    /**
     * Returns the parsed folder listing, or null with a warning when the response does not map to
     * a list.
     */
    private SPFSItemList getChildItems(String path) {
        SPFSItemList fsItemList = JsonMapper
                .toSPFSItemList(sharePointApiGate.getFolderItems(siteWebUrl, path));
        if (isNull(fsItemList)) {
            getSessionFactory().warn(String.format(MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH, path));
        }
        return fsItemList;
    }

    /**
     * A folder that exists but has no items is treated like a missing one and gives null.
     */
    private SPFSItemList getNotEmptyChildItems(String path) {
        SPFSItemList childItems = getChildItems(path);
        if (nonNull(childItems)) {
            List<SPFSItem> results = childItems.getResults();
            if (isNull(results) || results.isEmpty()) {
                getSessionFactory().warn("Folder \"{}\" does not have any items", path);
                childItems = null;
            }
        }
        return childItems;
    }

    /**
     * Creates folderName under relativePath and returns the created folder, or null with a warning
     * if the response is empty or unparsable.
     */
    private SPFSItem createFolder(String relativePath, String folderName) {
        SPFSItem folder = null;
        String oData = sharePointApiGate.createFolder(siteWebUrl, relativePath,
                JsonMapper.toString(SPFSItem.newFolder(folderName)));
        if (StringUtils.isEmpty(oData)) {
            getSessionFactory().warn("Folder \"{}\" cannot be created at \"{}\"", folderName, relativePath);
        } else {
            folder = JsonMapper.toSPFSItem(oData);
            if (isNull(folder)) {
                getSessionFactory().warn(String.format(MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH, relativePath));
            }
        }
        return folder;
    }

    /**
     * Tries to create the item in one POST with all fields. Any Throwable leads to the
     * partial-save fallback, which may still create the item or rethrow.
     */
    private SPListItem createListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        getSessionFactory().debug("Start to create new item");
        try {
            return tryToCreateListItem(recoveryObject);
        } catch (Throwable t) {
            return tryToCreatePartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject, t);
        }
    }

    /**
     * processPostResponse returns null for an empty or error body, so a POST that does not throw
     * can still yield no item.
     */
    private SPListItem tryToCreateListItem(SPListItem recoveryObject) {
        String jsonString = JsonMapper.toString(recoveryObject);
        String response = sharePointApiGate.postListItems(siteWebUrl, targetList.getId(), jsonString);
        return processPostResponse(response);
    }

    /**
     * Only HTTP 400 and 500 errors allow partial saving. A duplicate-value error for a unique
     * column is reported as notification error390, and null is returned so the item is skipped.
     * Any other 400 or 500 creates an empty item and adds the fields one by one. Other errors go
     * to throwError.
     */
    private SPListItem tryToCreatePartiallySavedListItem(String itemEid, SPListItem emptyRecoveryObject,
            SPListItem recoveryObject, Throwable throwable) {
        String errorMessage = getImpossibleToSaveListItemMessage("create", itemEid, recoveryObject, throwable);
        // Errors are enabling to recover list item partially
        if (isEnablingToContinueWhenImpossibleToRecoverListItem(throwable)) {
            getSessionFactory().error(errorMessage, throwable);
            if (errorMessage.contains(
                    "The list item could not be added or updated because duplicate values were found in the following field(s) in the list:")) {
                final String GUID_PREFIX = "(guid'";
                final String END_SUFFIX = "')";
                // The notification names the item by its Title from the payload, or by its saved
                // id when the payload has no Title.
                String titleField = recoveryObject.contains("Title") ? (String) recoveryObject.get("Title") : itemEid;
                String location = String.join("/", siteWebUrl, "_api", "Web",
                        "Lists" + StringUtils.wrap(GUID_PREFIX, targetList.getId(), END_SUFFIX), "Items");
                getSessionFactory().addWarning(NotificationService.ID.error390,
                        new ExtendedInfo().setInternalId(itemEid).setLocation(location).setSourceObject(titleField)
                                .setSystemErrorCode(NotificationService.ID.error390.name())
                                .setErrorDescription("Skipped due to 'enforced unique value constraint'"));
                getSessionFactory().warn("Skip item because all attempts return an incorrect response \"{}\"",
                        titleField);
                return null; // Item not created
            }
            return createPartiallySavedListItem(emptyRecoveryObject, recoveryObject);
        } else {
            throwError(errorMessage, throwable);
            return null;
        }
    }

    /**
     * The errors that allow the job to continue are the same set that allows partial saving of
     * fields.
     */
    private boolean isEnablingToContinueWhenImpossibleToRecoverListItem(Throwable throwable) {
        return isEnablingToPartiallySaveListItemSharePointApiThrowable(throwable);
    }

    /**
     * True for SharePoint Online 400 (bad request) and 500 (internal error) responses.
     */
    private boolean isEnablingToPartiallySaveListItemSharePointApiThrowable(Throwable throwable) {
        return SharePointUtils.isSharePointOnlineServiceExceptionBadRequestError(throwable)
                || SharePointUtils.isSharePointOnlineServiceExceptionInternalErrorStatusCode(throwable);
    }

    /**
     * Builds the error text from the action word ("create" or "patch"), item id, payload title and
     * the throwable's localized message.
     */
    private String getImpossibleToSaveListItemMessage(String actionDescription, String itemEid,
            SPListItem recoveryObject, Throwable throwable) {
        return String.format("It is impossible to %s list item with list item id = \"%s\", title = \"%s\": %s",
                actionDescription, itemEid, recoveryObject.getTitle(), throwable.getLocalizedMessage());
    }

    /**
     * Creates an item carrying only its entity type, then merges the remaining fields into it one
     * at a time. It returns null if even the empty item cannot be created.
     */
    private SPListItem createPartiallySavedListItem(SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        SPListItem spListItem = tryToCreateEmptyListItem(emptyRecoveryObject);
        if (nonNull(spListItem)) {
            patchPartiallySavedListItem(spListItem.getId().toString(), emptyRecoveryObject, recoveryObject);
        }
        return spListItem;
    }

    /**
     * A 400 or 500 response here is logged as a warning and gives null; any other failure goes to
     * throwError.
     */
    private SPListItem tryToCreateEmptyListItem(SPListItem emptyRecoveryObject) {
        SPListItem spListItem = null;
        try {
            spListItem = tryToCreateListItem(emptyRecoveryObject);
        } catch (Throwable t) {
            if (isEnablingToContinueWhenImpossibleToRecoverListItem(t)) {
                getSessionFactory().warn("Unfortunately, it is impossible even to create empty list item");
            } else {
                throwError(t);
            }
        }
        return spListItem;
    }

    /**
     * Merges fields into an existing item one field at a time. The candidate fields come from
     * CommonUtils.getMapByKeyDifference over the two payloads. Each field is added to
     * emptyRecoveryObject's properties and a merge is tried. A field whose merge fails with 400 or
     * 500 is logged and removed again, so later merges do not resend it. emptyRecoveryObject is
     * modified in place.
     */
    private void patchPartiallySavedListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        String listTitle = targetList.getTitle();
        getSessionFactory().info(
                "Partially saving list item with site WEB URL = \"{}\", list title = \"{}\", list item id = \"{}\"...",
                siteWebUrl, listTitle, itemEid);

        Map<String, Object> additionalProperties = emptyRecoveryObject.getAdditionalProperties();
        Map<String, Object> fieldMap = CommonUtils.getMapByKeyDifference(additionalProperties,
                recoveryObject.getAdditionalProperties());

        for (Map.Entry<String, Object> field : fieldMap.entrySet()) {
            String fieldName = field.getKey();
            Object fieldValue = field.getValue();

            additionalProperties.put(fieldName, fieldValue);

            try {
                tryToUpdateListItem(itemEid, emptyRecoveryObject);
            } catch (Throwable t) {
                if (isEnablingToPartiallySaveListItemSharePointApiThrowable(t)) {
                    getSessionFactory().error(
                            String.format(
                                    "It is impossible to save value \"%s\" for field \"%s\" of the list item with site WEB URL = \"%s\", list title = \"%s\", list item id = \"%s\"!",
                                    fieldValue, fieldName, siteWebUrl, listTitle, itemEid),
                            t);
                    additionalProperties.remove(fieldName);
                } else {
                    throwError(t);
                }
            }
        }
    }

    /**
     * Merges the full payload; any failure hands over to tryToPatchPartiallySavedListItem.
     */
    private void updateListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        getSessionFactory().debug("Start to update item #{}", itemEid);
        try {
            tryToUpdateListItem(itemEid, recoveryObject);
        } catch (Throwable throwable) {
            tryToPatchPartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject, throwable);
        }
    }

    /**
     * A 429 (throttling) response only logs a warning and leaves the item as it is, with no
     * field-by-field retry. A 400 or 500 retries the fields one by one on the same item; any other
     * error goes to throwError.
     */
    private void tryToPatchPartiallySavedListItem(String itemEid, SPListItem emptyRecoveryObject,
            SPListItem recoveryObject, Throwable throwable) {
        String errorMessage = getImpossibleToSaveListItemMessage("patch", itemEid, recoveryObject, throwable);
        if (SharePointUtils.isSharePointOnlineServiceExceptionTooManyRequestsStatusCode(throwable)) {
            getSessionFactory().warn(errorMessage
                    + " SharePoint throttling (HTTP 429). Skip metadata patch and keep partially recovered item.",
                    throwable);
            return;
        }
        // Errors are enabling to recover list item partially
        if (isEnablingToContinueWhenImpossibleToRecoverListItem(throwable)) {
            getSessionFactory().error(errorMessage, throwable);
            patchPartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject);
        } else {
            throwError(errorMessage, throwable);
        }
    }

    /**
     * The merge response goes through processPostResponse only for its logging; the parsed item is
     * discarded.
     */
    private void tryToUpdateListItem(String itemEid, SPListItem recoveryObject) {
        processPostResponse(sharePointApiGate.mergeListItem(siteWebUrl, targetList.getId(), itemEid,
                JsonMapper.toString(recoveryObject)));
    }

    /**
     * An empty response gives null with a warning. A body containing "\"error\":" is read as an SP
     * error, and its code and message are logged before null is returned. Any other body is parsed
     * as the item.
     */
    private SPListItem processPostResponse(String response) {
        if (StringUtils.isEmpty(response)) {
            getSessionFactory().warn("List item was not created");
        } else if (!response.contains("\"error\":")) {
            return JsonMapper.toSPListItem(response);
        } else {
            SPErrorMessage errorMessage = JsonMapper.toSPErrorMessage(response);
            getSessionFactory().warn("SP API Error #{}:\"{}\"", requireNonNull(errorMessage).getCode(),
                    errorMessage.getMessage().getValue());
        }
        return null;
    }

    /**
     * Returns the first field whose id equals fieldId, with null entries skipped; the result is
     * null when fieldId matches no field.
     */
    private SPListField getListFieldById(String fieldId) {
        for (SPListField field : fields) {
            if (nonNull(field) && Objects.equals(field.getId(), fieldId)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first field whose internal name matches exactly, case-sensitive.
     */
    private SPListField getListFieldByName(String fieldName) {
        for (SPListField field : fields) {
            if (nonNull(field) && field.getInternalName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Looks the item up by its saved id first. If that fails and a GUID key is given, it queries
     * by GUID. A GUID hit counts only when the response has a non-empty "results" ArrayList;
     * otherwise the item is null. The Boolean is true whenever the GUID query was made, even if it
     * found nothing.
     */
    private ImmutablePair<SPListItem, Boolean> getOriginalItem(String itemEid, String uuidKey) {
        String originalItemData = sharePointApiGate.getListItem(siteWebUrl, targetList.getId(), itemEid);
        SPListItem spListItem = JsonMapper.toSPListItem(originalItemData);
        boolean wasUuidKey = false;
        if (isNull(spListItem)) {
            getSessionFactory().warn("Original item \"{}\" not found.", itemEid);
            if (nonNull(uuidKey) && !uuidKey.isEmpty()) {
                originalItemData = sharePointApiGate.getListItemByGUID(siteWebUrl, targetList.getId(), uuidKey);
                spListItem = JsonMapper.toSPListItem(originalItemData);
                wasUuidKey = true;
                if (isNull(spListItem)) {
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                } else if (isNull(spListItem.getAdditionalProperties())) {
                    spListItem = null;
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                } else if (spListItem.getAdditionalProperties().get("results") instanceof ArrayList) {
                    if (((ArrayList<?>) spListItem.getAdditionalProperties().get("results")).isEmpty()) {
                        spListItem = null;
                        getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                    }
                } else {
                    spListItem = null;
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                }
            }
        }
        return new ImmutablePair<>(spListItem, wasUuidKey);
    }

    /**
     * Undoes escaping in saved values. The two-character sequence backslash-n becomes a real
     * newline. A value starting with "{ preceded by a quote has each \" turned into a plain quote.
     * StringUtils.removeDoubleQuotePrefixAndSuffix is then applied. A null value is returned
     * unchanged.
     */
    private String parseValue(String value) {
        if (nonNull(value)) {
            if (value.contains("\\n")) {
                value = value.replace("\\n", "\n");
            }
            if (value.startsWith("\"{")) {
                value = value.replace("\\\"", "\"");
            }
            value = StringUtils.removeDoubleQuotePrefixAndSuffix(value);
        }
        return value;
    }

    /**
     * Renames only the base name and keeps the extension, so "photo.png" becomes
     * Office365Util.rename("photo") + ".png". Names without a dot, or whose only dot is the first
     * character such as ".config", are renamed whole.
     */
    private String renameFile(String fileName) {
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            String name = fileName.substring(0, fileName.lastIndexOf("."));
            fileName = Office365Util.rename(name) + "." + ext;
        } else {
            fileName = Office365Util.rename(fileName);
        }
        return fileName;
    }
}
