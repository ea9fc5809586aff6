/*
 * Recovers one document library item, taken from a path of ids, by driving a
 * DocumentLibraryItemRecoveryHandler and tying each transferred drive item back to its saved list
 * item. A callback is cached on the session factory under "transferCallBackFunction". It matches a
 * saved drive item row to a saved list item by ETag and recovers the list item against the target
 * drive item's list entry. The worker handler is then initialized, its accessibility checked, its
 * worker tasks started, and the item recovered recursively under the path part that precedes the
 * document library. Waiting on the tasks sits in a finally block, so it runs even when the
 * recursive recovery throws.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.recovery.data.DriveDescriptor;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A handler for recovering the document library items
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointDocumentLibraryItemRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * Injected worker that copies drive items; it is re-initialized for each recovered item.
     */
    private DocumentLibraryItemRecoveryHandler documentLibraryItemRecoveryHandler;

    /**
     * Receives list items matched to transferred drive items; it must be supplied through init
     * before any recovery runs.
     */
    private SPListItemRecoveryHandler spListItemRecoveryHandler;

    private static final String MSG_THERE_IS_NO_DOCUMENT_LIBRARY_INFORMATION_IN_PATH =
            "There is no document library information in the path \"%s\"!";

    @Autowired
    public void setDocumentLibraryItemRecoveryHandler(
            final DocumentLibraryItemRecoveryHandler documentLibraryItemRecoveryHandler) {
        this.documentLibraryItemRecoveryHandler = documentLibraryItemRecoveryHandler;
    }

    public void init(final SharePointSessionFactory<?, ?> sessionFactory, final SPListItemRecoveryHandler spListItemRecoveryHandler) {
        super.init(sessionFactory);
        this.spListItemRecoveryHandler = spListItemRecoveryHandler;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        // The single-argument entry passes no drive descriptor to the shared routine.
        recoverSharePointDocumentLibraryItem(null, objectPath);
    }

    protected void recoverSharePointItem(DriveDescriptor driveDescriptor, String objectPath) {
        recoverSharePointDocumentLibraryItem(driveDescriptor, objectPath);
    }

    private void recoverSharePointDocumentLibraryItem(final DriveDescriptor driveDescriptor,
                                                      final String sharePointDocumentLibraryItemPath) {
        getSessionFactory().isAborted();

        // The saved drive item row is looked up by the last id in the path.
        DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(SharePointUtils.getLeafPathItem(sharePointDocumentLibraryItemPath));

        // The callback is built and cached before the folder check below, so it is replaced even
        // for a skipped item.
        getSessionFactory().putCachedValue("transferCallBackFunction",
                recoverItemForDocumentLibrary(driveDescriptor));

        // An item named "Internal folder" is not recovered.
        if (driveItemRow.getName().equals("Internal folder")) {
            return;
        }

        // Initializing a DocumentLibraryItemRecoveryHandler
        documentLibraryItemRecoveryHandler.init(getSessionFactory(), driveDescriptor);

        // Checking the recovery possibility
        documentLibraryItemRecoveryHandler.checkRecoveryAccessibility();

        // Shared with the worker tasks: the flag signals that they are done, and exceptions they
        // treat as ignorable are collected in a thread-safe list.
        AtomicBoolean finished = new AtomicBoolean(false);
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();

        // Creating recovery tasks
        List<Future<?>> futures = documentLibraryItemRecoveryHandler.createRecoveryHandlers(finished, ignorableExceptions);

        try {
            // Recovering a document library item (recursively)
            String clarifiedSharePointDocumentLibraryItemPath = RowUtils.removeVidPrefixesFromPath(sharePointDocumentLibraryItemPath);
            documentLibraryItemRecoveryHandler.recoverDriveItem(clarifiedSharePointDocumentLibraryItemPath,
                    getPreDocumentLibraryPath(clarifiedSharePointDocumentLibraryItemPath));
        } finally {
            // Waiting for the recovery tasks, checking the ignorable exceptions they collected
            documentLibraryItemRecoveryHandler.waitForRecoveryCompletenessCheckingIgnorableExceptions(futures, finished,
                    ignorableExceptions);
        }
    }

    private Consumer<Pair<DriveItemRow, DriveItem>> recoverItemForDocumentLibrary(DriveDescriptor driveDescriptor) {
        // Saved list items are read once, when the callback is built, and each later invocation
        // searches this list.
        List<SharePointListItemRow> listItemRows = getSessionFactory().getDaoFactory().getSharePointListItemDao()
                .getListItems(pointRow, driveDescriptor.getSourceItemId());
        return data -> {
            // A drive item row is tied to a list item only by equal ETags; the first match wins,
            // and no match skips the item.
            SharePointListItemRow listItemRow = listItemRows.stream()
                    .filter(item -> Objects.equals(item.getETag(), data.getLeft().getETag()))
                    .findFirst().orElse(null);
            if (Objects.isNull(listItemRow)) {
                return;
            }
            DriveItem driveItem = data.getRight();
            if (Objects.isNull(driveItem)) {
                return;
            }
            // Resolves the target drive item to its list item entry in the descriptor's drive;
            // without an id there is nothing to recover against.
            DriveItem listItem = OneDriveUtil.getDriveItemAsList(getSessionFactory(),
                    driveDescriptor.getDriveId(), driveItem);
            if (Objects.isNull(listItem) || StringUtils.isEmpty(listItem.getId())) {
                getSessionFactory().warn("Skip ListItem recovery for DriveItem {}", data.getLeft());
                return;
            }
            // The saved list item is recovered onto the target list item with the resolved id.
            spListItemRecoveryHandler.recoverItemForDocumentLibrary(listItemRow, listItem.getId());
        };
    }

    /**
     * @param pathToItem path of IDs of the path's elements, separated by slashes
     * @return a pre-document-library part of the path to a document library item
     */
    private String getPreDocumentLibraryPath(String pathToItem) {
        // Ids are scanned from the front until the first one that SharePointUtils reports as a
        // document library at this savepoint.
        String clarifiedPathToItem = StringUtils.removeSlashPrefix(RowUtils.removeVidPrefixesFromPath(pathToItem));
        String[] ids = clarifiedPathToItem.split("/");
        List<String> preDocumentLibraryItems = new ArrayList<>();

        String preDocumentLibraryPath = null;

        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        for (String currentId : ids) {
            if (SharePointUtils.isSharePointDocumentLibrary(sessionFactory, pointRow, currentId)) {
                // Ids before the library are joined with slashes; for example, with path a/b/c
                // where b is the library, the result is "a", and if a is the library the result is
                // "".
                preDocumentLibraryPath = String.join("/", preDocumentLibraryItems);
                break;
            }
            preDocumentLibraryItems.add(currentId);
        }

        if (Objects.isNull(preDocumentLibraryPath)) {
            // A path with no document library id gives no prefix and fails with a CommonException.
            throw CommonException.build(String.format(MSG_THERE_IS_NO_DOCUMENT_LIBRARY_INFORMATION_IN_PATH, pathToItem));
        }

        return preDocumentLibraryPath;
    }
}
