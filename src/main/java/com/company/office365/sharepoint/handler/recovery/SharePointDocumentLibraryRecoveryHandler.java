/*
 * Restores a backed-up document library, or single items from it, onto a target SharePoint site.
 * For each object path, obtainDriveDescriptor resolves the backup drive and list rows, then finds
 * or creates the matching list on the target site. It records the source-to-target site and list
 * ids in the session patch data and recovers list fields once per target list. recoverDriveItem
 * then sets up the field and item handlers from the SPListDataRecoveryHandler and passes each
 * drive item path to the document library item handler. An item path is recovered directly, while
 * a library path is expanded into its root item paths, and recovery reads the list-data handler,
 * so an init overload that sets it must run first.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.patcher.PatchData;
import com.company.core.data.patcher.PatchNode;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.handler.recovery.data.DriveDescriptor;
import com.company.office365.sharepoint.handler.recovery.data.ItemObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListCreatingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListObtainingResult;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance, so targetSite and currentWorkingListId
 * belong to one recovery run rather than being shared between handlers.
 */
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class SharePointDocumentLibraryRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private static final String MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE =
            "There is no backup information about drive in the path \"%s\"!";
    private static final String MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE_LIST =
            "There is no backup information about drive list with external drive id \"%s\"!";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE =
            "It is impossible to detect site node for list with site id \"%s\"";
    private static final String MSG_THERE_IS_NO_TARGET_LIST_FOR_DRIVE =
            "There is no list on the target site for drive \"%s\"!";

    /**
     * Injected through the setter below; every drive item path ends up in this handler via
     * recoverDriveItem.
     */
    private SharePointDocumentLibraryItemRecoveryHandler sharePointDocumentLibraryItemRecoveryHandler;
    /**
     * Source of the field and item handlers; only the init overloads that take it assign it.
     */
    private SPListDataRecoveryHandler spListDataRecoveryHandler;
    /**
     * Target site passed to obtainTargetExternalSite; stays null after the two-argument init.
     */
    private Site targetSite;
    /**
     * Id of the last target list whose fields were recovered, compared case-insensitively so
     * repeated paths into the same list skip recoverFields; no init overload resets it.
     */
    private String currentWorkingListId = null;

    @Autowired
    public void setSharePointDocumentLibraryItemRecoveryHandler(
            SharePointDocumentLibraryItemRecoveryHandler sharePointDocumentLibraryItemRecoveryHandler) {
        this.sharePointDocumentLibraryItemRecoveryHandler = sharePointDocumentLibraryItemRecoveryHandler;
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths) {
        super.init(sessionFactory, objectPaths);
        // Clears any site left from an earlier three-argument init on this same instance.
        targetSite = null;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite) {
        super.init(sessionFactory, objectPaths);
        this.targetSite = targetSite;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite,
                     SPListDataRecoveryHandler spListDataRecoveryHandler) {
        // Delegates so the target site is stored before the list-data handler.
        init(sessionFactory, objectPaths, targetSite);
        this.spListDataRecoveryHandler = spListDataRecoveryHandler;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths,
                     SPListDataRecoveryHandler spListDataRecoveryHandler) {
        // Unlike the two-argument overload this leaves targetSite untouched, so a site from an
        // earlier init on this instance stays in effect.
        super.init(sessionFactory, objectPaths);
        this.spListDataRecoveryHandler = spListDataRecoveryHandler;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        recoverSharePointDocumentLibraryItem(objectPath);
    }

    private void recoverSharePointDocumentLibraryItem(String documentLibraryItemPath) {
        // The descriptor is resolved once and shared by every item below, so a library with three
        // root items does the list lookup, patch-data save and field recovery only once.
        DriveDescriptor driveDescriptor = obtainDriveDescriptor(documentLibraryItemPath);

        if (SharePointUtils.isDocumentLibraryItemId(documentLibraryItemPath)) {
            recoverDriveItem(driveDescriptor, documentLibraryItemPath);
        } else {
            // A library path is expanded into one path per root item of the backed-up drive.
            obtainRootDriveItemPaths(documentLibraryItemPath)
                    .forEach(driveItemPath -> recoverDriveItem(driveDescriptor, driveItemPath));
        }
    }

    /**
     * Builds the descriptor by chaining backup lookups (drive row, then list row) with target-site
     * lookups (drive by name, list by name or display name), creating the list when neither
     * exists, then stores the id mapping and loads the live target list.
     */
    private DriveDescriptor obtainDriveDescriptor(String drivePath) {
        ListObtainingResult listObtainingResult = null;
        boolean isListCreated = false;

        // A path without a library id leaves driveRow null and is reported below.
        String driveId = SharePointUtils.getDocumentLibraryId(drivePath);
        DriveRow driveRow = Objects.nonNull(driveId)?
                SharePointUtils.getDriveRow(
                        getSessionFactory().getDaoFactory().getDriveDao(), driveId) :
                null;
        if (Objects.isNull(driveRow)) {
            throwError(String.format(MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE, drivePath));
        }

        String sitePath = SharePointUtils.getSiteId(drivePath);
        // The drive-to-site lookup is only used when the path carries no site id.
        ItemObtainingResult siteObtainingResult = obtainTargetExternalSite(sitePath,
                StringUtils.isEmpty(sitePath) ? getExternalSiteIdByDriveId(driveId) : null, targetSite);

        String sourceExternalDriveId = driveRow.getExternalId();
        // The list row is keyed by the source site id and the backed-up drive's external id.
        SharePointListRow sharePointListRow = getSharePointListRow(siteObtainingResult.getSourceItemId(), sourceExternalDriveId);
        if (Objects.isNull(sharePointListRow)) {
            throwError(String.format(MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE_LIST, sourceExternalDriveId));
        }

        String resultedTargetSiteId = siteObtainingResult.getActualItemId();
        String driveName = sharePointListRow.getName();
        String driveDisplayName = sharePointListRow.getDisplayName();
        logObtainingDataForList(siteObtainingResult, driveDisplayName);

        SharePointSiteDrive sharePointSiteDrive = getSessionFactory().getGateFactory().getSharePointSiteDriveGate()
                .getSharePointSiteDriveByName(resultedTargetSiteId, driveName);
        String externalDriveId = null;
        if (Objects.nonNull(sharePointSiteDrive)) {
            externalDriveId = sharePointSiteDrive.getDriveId();
        }

        SharePointListGate sharePointListGate = getSessionFactory().getGateFactory().getSharePointListGate();
        // Lists are matched by internal name first and then by display name, so a target library
        // whose name differs but whose display name matches is still reused.
        SharePointList sharePointList = sharePointListGate.getSharePointListByName(resultedTargetSiteId, driveName);
        if (Objects.isNull(sharePointList)) {
            sharePointList = sharePointListGate.getSharePointListByDisplayName(resultedTargetSiteId,
                    driveDisplayName);
        }
        if (Objects.nonNull(sharePointList)) {
            // A drive id found by name takes precedence over the one read from the matched list.
            if (Objects.isNull(externalDriveId)) {
                externalDriveId = sharePointList.getDriveId();
            }
            // The source id comes from the backup row and the actual id from the target list.
            listObtainingResult = new ListObtainingResult(
                    sharePointListRow.getExternalId(), sharePointList.id,
                    sharePointListRow.getName(), sharePointListRow.getDisplayName(),
                    sharePointListRow.getWebUrl(), true, null);
        } else {
            // If no list matched but a drive did, nothing is created and the library is reported
            // through throwError, since item recovery needs a target list.
            if (Objects.nonNull(externalDriveId)) {
                throwError(String.format(MSG_THERE_IS_NO_TARGET_LIST_FOR_DRIVE, driveName));
            }
            // Reached only when neither a drive nor a list matched; the created flag is later
            // applied to both the site and list patch nodes.
            if (Objects.isNull(externalDriveId)) {
                Pair<SharePointSiteDrive, ListObtainingResult> sharePointSiteDriveAndList =
                        createSharePointSiteDrive(resultedTargetSiteId, sharePointListRow);
                externalDriveId = sharePointSiteDriveAndList.getLeft().getDriveId();
                listObtainingResult = sharePointSiteDriveAndList.getRight();
                isListCreated = true;
            }
        }
        // Drive id and name are always set; the item ids and target list are only filled in when a
        // list result exists.
        DriveDescriptor driveDescriptor = new DriveDescriptor(externalDriveId, driveName);
        if (Objects.nonNull(siteObtainingResult) && Objects.nonNull(listObtainingResult)) {
            driveDescriptor.setActualItemId(listObtainingResult.getActualItemId());
            driveDescriptor.setSourceItemId(listObtainingResult.getSourceItemId());

            // Saving the mapping first ensures the site and list nodes read just below exist.
            saveSiteListPatchData(siteObtainingResult, listObtainingResult, isListCreated);

            String externalSiteId = sharePointListRow.getExternalSiteId();
            // The site node is looked up by the list row's external site id in the top-level patch
            // data.
            PatchNode siteNode = getSiteNode(externalSiteId);
            if (Objects.nonNull(siteNode)) {
                PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sharePointListRow.getExternalId());
                if (Objects.nonNull(listNode)) {
                    // The target site and list are fetched live using the patched, target-side
                    // ids.
                    Site site = getExternalSite(siteNode.getPatchedEid());
                    String externalListId = listNode.getPatchedEid();
                    SPList targetList = getExternalList(site.webUrl, externalListId);
                    driveDescriptor.setTargetList(targetList);
                    driveDescriptor.setSharePointListRow(sharePointListRow);

                    // For example, two items from the same library in a row give the same actual
                    // list id, so only the first triggers recoverFields.
                    if (Objects.isNull(currentWorkingListId) ||
                            !listObtainingResult.getActualItemId().equalsIgnoreCase(currentWorkingListId)) {
                        recoverFields(sharePointListRow, siteNode, listNode, site, targetList);
                        currentWorkingListId = listObtainingResult.getActualItemId();
                    }
                }
            } else {
                // Only a warning is logged; the descriptor then has no target list or list row
                // set.
                getSessionFactory().warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE, externalSiteId));
            }
        }

        return driveDescriptor;
    }

    private String getExternalSiteIdByDriveId(String driveId) {
        // Scoped to the backup point held in pointRow.
        return getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().getExternalSiteIdByDriveId(pointRow, driveId);
    }

    private SharePointListRow getSharePointListRow(String externalSiteId, String externalDriveId) {
        return getSessionFactory().getDaoFactory().getSharePointListDao()
                .getByExternalDriveId(pointRow, externalSiteId, externalDriveId);
    }

    /**
     * Creates the list on the target site from the backup row as a sample and pairs the new list's
     * drive with a list result that mirrors the one built for an existing list.
     */
    private Pair<SharePointSiteDrive, ListObtainingResult> createSharePointSiteDrive(String targetSiteId,
                                                                                     SharePointListRow sharePointListRow) {
        ListCreatingResult listCreatingResult = createListBySample(targetSiteId, sharePointListRow, true);
        ListObtainingResult listObtainingResult = new ListObtainingResult(
                sharePointListRow.getExternalId(), listCreatingResult.getList().id,
                sharePointListRow.getName(), sharePointListRow.getDisplayName(),
                sharePointListRow.getWebUrl(), true, null);
        return Pair.of(new SharePointSiteDrive(targetSiteId, listCreatingResult.getList().drive), listObtainingResult);
    }

    private List<String> obtainRootDriveItemPaths(String drivePath) {
        // Vid prefixes are removed only from the paths returned, while the library id is still
        // read from the original path; each result is the cleaned path joined with one root row
        // id.
        String clarifiedDrivePath = RowUtils.removeVidPrefixesFromPath(drivePath);
        return getSessionFactory().getDaoFactory().getDriveItemDao()
                .getRootDriveItemRows(pointRow, SharePointUtils.getDocumentLibraryId(drivePath))
                .stream()
                .map(r -> StringUtils.joinPath(clarifiedDrivePath, r.getId()))
                .collect(Collectors.toList());
    }

    private void recoverDriveItem(DriveDescriptor driveDescriptor, String driveItemPath) {
        getSessionFactory().isAborted();
        // Handlers are re-initialised for every item with the current session.
        spListDataRecoveryHandler.init(getSessionFactory());
        SPListItemRecoveryHandler spListItemRecoveryHandler = spListDataRecoveryHandler.getSpListItemRecoveryHandler();

        String externalSiteId = driveDescriptor.getSharePointListRow().getExternalSiteId();
        PatchNode siteNode = getSiteNode(externalSiteId);
        // Relies on the site and list nodes saved during obtainDriveDescriptor for the same
        // library.
        PatchNode listNode = siteNode.getPatchData()
                .getNodeByOriginalEid(driveDescriptor.getSharePointListRow().getExternalId());
        Site site = getExternalSite(siteNode.getPatchedEid());

        SPListFieldRecoveryHandler spListFieldRecoveryHandler = spListDataRecoveryHandler.getSpListFieldRecoveryHandler();
        // The field handler is first bound to the session, then to the site URL, source row,
        // target list and patch nodes, then to the backup point.
        spListFieldRecoveryHandler.init(getSessionFactory());
        spListFieldRecoveryHandler.init(site.webUrl, driveDescriptor.getSharePointListRow(),
                driveDescriptor.getTargetList(), siteNode, listNode);
        spListFieldRecoveryHandler.setPointRow(pointRow);

        // Two leaf segments are stripped, so a path a/b/c/d becomes a/b; the negated created flag
        // is true when the list already existed on the target.
        spListItemRecoveryHandler.init(getSessionFactory(), spListFieldRecoveryHandler.getSavedFieldSet(),
                SharePointUtils.removeLeafPathItem(SharePointUtils.removeLeafPathItem(driveItemPath)), site.id,
                site.webUrl, driveDescriptor.getSharePointListRow(), driveDescriptor.getTargetList(),
                !listNode.isCreated(), listNode.getPatchData());

        sharePointDocumentLibraryItemRecoveryHandler.init(getSessionFactory(), spListItemRecoveryHandler);
        sharePointDocumentLibraryItemRecoveryHandler.recoverSharePointItem(driveDescriptor,
                RowUtils.removeVidPrefixesFromPath(driveItemPath));
    }

    /**
     * Runs the field handler as a child via handleChild and turns any non-empty error message into
     * a throwError call.
     */
    private void recoverFields(SharePointListRow sourceList, PatchNode siteNode, PatchNode listNode,
                               Site site, SPList targetList) {
        SPListFieldRecoveryHandler spListFieldRecoveryHandler = spListDataRecoveryHandler.getSpListFieldRecoveryHandler();
        spListFieldRecoveryHandler.init(site.webUrl, sourceList, targetList, siteNode, listNode, true);

        String errorMessage = handleChild(spListFieldRecoveryHandler);
        if (StringUtils.notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
        spListFieldRecoveryHandler.getSpListFields();
    }

    /**
     * Gets or creates the site node keyed by the source site id, then the list node inside that
     * site node's own patch data. The created flag is written even on existing nodes, so reusing
     * an existing list sets both flags to false.
     */
    private void saveSiteListPatchData(ItemObtainingResult siteObtainingResult,
                                       ListObtainingResult listObtainingResult,
                                       boolean isListCreated) {
        PatchData pData = getSessionFactory().getPatchData();

        PatchNode siteNode = pData.getNodeByOriginalEid(siteObtainingResult.getSourceItemId());
        if (Objects.isNull(siteNode)) {
            siteNode = pData.savePatchEid(siteObtainingResult.getSourceItemId(), siteObtainingResult.getActualItemId());
        }
        siteNode.setCreated(isListCreated);

        pData = siteNode.getPatchData();
        PatchNode listNode = pData.getNodeByOriginalEid(listObtainingResult.getSourceItemId());
        if (Objects.isNull(listNode)) {
            listNode = pData.savePatchEid(listObtainingResult.getSourceItemId(), listObtainingResult.getActualItemId());
        }
        listNode.setCreated(isListCreated);

        listNode.getPatchData();
    }

    private PatchNode getSiteNode(String originalSiteEid) {
        // Only the top-level patch data is searched, where site nodes live.
        return getSessionFactory().getPatchData().getNodeByOriginalEid(originalSiteEid);
    }

    private Site getExternalSite(String siteEid) {
        return getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteEid);
    }

    private SPList getExternalList(String siteWebUrl, String listEid) {
        // The raw list returned by the API gate is mapped into an SPList.
        return JsonMapper.toSPList(getSessionFactory().getGateFactory().getSharePointApiGate()
                .getList(siteWebUrl, listEid));
    }
}
