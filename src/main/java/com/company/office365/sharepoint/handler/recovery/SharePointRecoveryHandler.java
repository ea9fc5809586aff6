/*
 * Runs a SharePoint restore for the current session by sorting the requested object paths into
 * buckets by item type, then passing each non-empty bucket to a child handler. The phases run in a
 * fixed order: sites, list headers, list columns and items, list item drive items, then document
 * libraries. The order matters because the list phase reads the ids of lists that the header phase
 * created, and the document library phase is given the list data handler that the list phase set
 * up. Error descriptions from the children are collected, and the run goes on to the next phase.
 * At the end they are joined into one exception.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.GateCacher;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.SharePointSiteItemType;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Prototype scope gives each lookup its own instance, so the injected child handlers and the gate
 * cacher belong to one restore run.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointRecoveryHandler extends AbstractVoidHandler<SharePointSessionFactory<?, ?>> implements SharePointHandler<Void> {

    /**
     * The gates are registered in init and the cache is cleared in the finally block of
     * voidHandle, so cached gate values do not outlive one run.
     */
    private final GateCacher gateCacher = new GateCacher();

    @Autowired
    private SharePointSiteRecoveryHandler sharePointSiteRecoveryHandler;
    @Autowired
    private SharePointListRecoveryHandler sharePointListRecoveryHandler;
    @Autowired
    private SPListDataRecoveryHandler spListDataRecoveryHandler;
    @Autowired
    private SharePointListItemDriveItemRecoveryHandler sharePointListItemDriveItemRecoveryHandler;
    @Autowired
    private SharePointDocumentLibraryRecoveryHandler sharePointDocumentLibraryRecoveryHandler;

    @Override
    public void init(final SharePointSessionFactory<?, ?> sessionFactory) {
        // super.init must run first, because the gate registration below reads the session factory
        // that it stores.
        super.init(sessionFactory);

        gateCacher.addToCacheableGateSet(this.getSessionFactory().getGateFactory().getSharePointApiAccessTokenGate());
        gateCacher.addToCacheableGateSet(this.getSessionFactory().getGateFactory().getSharePointApiXRequestDigestGate());
    }

    protected void voidHandle() {
        try {
            // Enum valueOf throws IllegalArgumentException for a name with no matching constant.
            // EXPORT is explicitly refused, and every other recovery type goes on.
            RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
            if (recoveryType == RecoveryType.EXPORT) {
                throw CommonException.build("Unsupported recovery type \"%s\"!", recoveryType);
            }

            // Sets drop paths that are repeated across several export entries, so each path is
            // handed to a child handler once.
            Set<String> sitePaths = new HashSet<>();
            Set<String> listPaths = new HashSet<>();
            Set<String> listItemPaths = new HashSet<>();
            Set<String> listItemDriveItemPaths = new HashSet<>();
            Set<String> documentLibraryItemPaths = new HashSet<>();
            prepareItemPaths(sitePaths, listPaths, listItemPaths, listItemDriveItemPaths, documentLibraryItemPaths);

            List<String> errorDescriptions = new ArrayList<>();

            // Each recover step returns null when its bucket is empty or the child reports
            // nothing. A non-empty description is kept, and the following phases still run.
            String errorDescription = recoverSites(sitePaths);
            if (StringUtils.notEmpty(errorDescription)) {
                errorDescriptions.add(errorDescription);
            }

            // Lists must be handled before document libraries, because recoverLists initialises
            // spListDataRecoveryHandler, which is then passed on in recoverDocumentLibraries.
            errorDescription = recoverLists(listPaths, listItemPaths, listItemDriveItemPaths);
            if (StringUtils.notEmpty(errorDescription)) {
                errorDescriptions.add(errorDescription);
            }

            errorDescription = recoverDocumentLibraries(documentLibraryItemPaths);
            if (StringUtils.notEmpty(errorDescription)) {
                errorDescriptions.add(errorDescription);
            }

            // The exception message holds only the joined child descriptions, while the full
            // description also has the see-the-log hint. For example, errors "A" and "B" give the
            // message "A\nB" and the description "A\nB\n" followed by the hint.
            if (!errorDescriptions.isEmpty()) {
                String commonExceptionErrorDescription = String.join("\n", errorDescriptions);
                errorDescriptions.add(SessionUtil.getSeeDetailedInfoInLogMessage(ApplicationContextProvider.getErrorLogger()));
                throw CommonException.buildWithDescription(commonExceptionErrorDescription, String.join("\n", errorDescriptions));
            }

        } finally {
            // The cache is cleared on success, on a type rejection and on any child failure alike.
            gateCacher.clearGateCache();
        }
    }

    /**
     * Only the first object of an export entry decides how the entry is handled, and entries with
     * no objects are skipped. A first object of "/" means the whole point: every top-level site id
     * of the point row is added to sitePaths, and the entry's other objects are ignored.
     */
    private void prepareItemPaths(Set<String> sitePaths, Set<String> listPaths, Set<String> listItemPaths,
                                  Set<String> listItemDriveItemPaths, Set<String> documentLibraryItemPaths) {
        ProtobufUtil.getExports(this.getSessionFactory()).forEach(e -> {
            ProtocolStringList objectsList = e.getObjectsList();
            if (!objectsList.isEmpty()) {
                if (Objects.equals(objectsList.get(0), "/")) {
                    obtainTopLevelSites(this.getPointRow(), Dao.EMPTY_CRITERIA).forEach(r -> {
                        sitePaths.add(r.getId());
                    });
                } else {
                    considerSpecificItemPath(objectsList, sitePaths, listPaths, listItemPaths, listItemDriveItemPaths, documentLibraryItemPaths);
                }
            }
        });
    }

    /**
     * The type is detected from the leaf of the first path only, and all paths of the entry go
     * into that same bucket. A null leaf or an undetected type throws, which stops the run before
     * any recovery phase starts. Document libraries and their items share one bucket, and any
     * other detected type is dropped silently.
     */
    private void considerSpecificItemPath(ProtocolStringList objectsList, Set<String> sitePaths, Set<String> listPaths,
                                          Set<String> listItemPaths, Set<String> listItemDriveItemPaths, Set<String> documentLibraryItemPaths) {
        SharePointSessionFactory<?, ?> sessionFactory = this.getSessionFactory();
        String itemPath = objectsList.get(0);
        String leafItemId = SharePointUtils.getLeafPathItem(itemPath);
        SharePointSiteItemType sharePointSiteItemType = Objects.nonNull(leafItemId) ? SharePointUtils.detectSharePointSiteItemType(sessionFactory, this.getPointRow(), leafItemId) : null;
        if (Objects.isNull(sharePointSiteItemType)) {
            throw CommonException.build("It is impossible to detect SharePoint site item type for path item \"%s\"", itemPath);
        }

        switch (sharePointSiteItemType) {
            case SHARE_POINT_SITE:
                sitePaths.addAll(objectsList);
                break;
            case SHARE_POINT_LIST:
                listPaths.addAll(objectsList);
                break;
            case SHARE_POINT_LIST_ITEM:
                listItemPaths.addAll(objectsList);
                break;
            case SHARE_POINT_LIST_ITEM_DRIVE_ITEM:
                listItemDriveItemPaths.addAll(objectsList);
                break;
            case SHARE_POINT_DOCUMENT_LIBRARY:
            case SHARE_POINT_DOCUMENT_LIBRARY_ITEM:
                documentLibraryItemPaths.addAll(objectsList);
                break;
            default:
                break;
        }
    }

    private String recoverSites(Set<String> sitePaths) {
        if (CollectionUtils.isEmpty(sitePaths)) {
            return null;
        }

        sharePointSiteRecoveryHandler.init(this.getSessionFactory(), sitePaths);
        return handleChild(sharePointSiteRecoveryHandler);
    }

    private String recoverLists(Set<String> listPaths, Set<String> listItemPaths, Set<String> listItemDriveItemPaths) {
        // A HashSet merges identical descriptions from different sub-steps and does not keep the
        // order of the steps.
        Set<String> errorDescriptions = new HashSet<>();

        String errorDescription = recoverListHeaders(listPaths, listItemPaths);
        if (StringUtils.notEmpty(errorDescription)) {
            errorDescriptions.add(errorDescription);
        }

        // The created list ids are read only after the header step has run, so they reflect the
        // lists that step created.
        errorDescription = recoverListColumnsAndItems(listPaths, listItemPaths, sharePointListRecoveryHandler.getCreatedListIds());
        if (StringUtils.notEmpty(errorDescription)) {
            errorDescriptions.add(errorDescription);
        }

        errorDescription = recoverListItemDriveItems(listItemDriveItemPaths);
        if (StringUtils.notEmpty(errorDescription)) {
            errorDescriptions.add(errorDescription);
        }

        return errorDescriptions.isEmpty() ? null : String.join("\n", errorDescriptions);
    }

    /**
     * Restores the list headers needed by both buckets. Each list item path adds its parent list
     * path, made by removing the leaf, so the parent lists exist before their items are restored
     * in the next step.
     */
    private String recoverListHeaders(Set<String> listPaths, Set<String> listItemPaths) {
        boolean isListPaths = !CollectionUtils.isEmpty(listPaths);
        boolean isListItemPaths = !CollectionUtils.isEmpty(listItemPaths);
        if (!isListPaths && !isListItemPaths) {
            return null;
        }

        Set<String> allListPaths = new HashSet<>();
        if (isListPaths) {
            allListPaths.addAll(listPaths);
        }
        if (isListItemPaths) {
            allListPaths.addAll(listItemPaths.stream().map(SharePointUtils::removeLeafPathItem).collect(Collectors.toSet()));
        }

        sharePointListRecoveryHandler.init(this.getSessionFactory(), allListPaths);
        return handleChild(sharePointListRecoveryHandler);
    }

    /**
     * Runs when either bucket has paths. The list data handler gets both sets plus the created
     * list ids, so it can tell newly created lists from existing ones.
     */
    private String recoverListColumnsAndItems(Set<String> listPaths, Set<String> listItemPaths, Set<String> createdListIds) {
        if (CollectionUtils.isEmpty(listPaths) && CollectionUtils.isEmpty(listItemPaths)) {
            return null;
        }

        spListDataRecoveryHandler.init(this.getSessionFactory(), listPaths, listItemPaths, createdListIds);
        return handleChild(spListDataRecoveryHandler);
    }

    private String recoverListItemDriveItems(Set<String> listItemDriveItemPaths) {
        if (CollectionUtils.isEmpty(listItemDriveItemPaths)) {
            return null;
        }

        sharePointListItemDriveItemRecoveryHandler.init(this.getSessionFactory(), listItemDriveItemPaths);
        return handleChild(sharePointListItemDriveItemRecoveryHandler);
    }

    private String recoverDocumentLibraries(Set<String> documentLibraryItemPaths) {
        if (CollectionUtils.isEmpty(documentLibraryItemPaths)) {
            return null;
        }

        // The same spListDataRecoveryHandler instance initialised in recoverLists is passed on
        // here.
        sharePointDocumentLibraryRecoveryHandler.init(this.getSessionFactory(), documentLibraryItemPaths, spListDataRecoveryHandler);
        return handleChild(sharePointDocumentLibraryRecoveryHandler);
    }
}
