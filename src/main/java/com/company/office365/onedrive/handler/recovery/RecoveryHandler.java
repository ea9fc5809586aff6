package com.company.office365.onedrive.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.DriveItemGate;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.util.UriUtils;

/**
 * Recovers folders and files of the point the session reads into a drive of Microsoft Graph. An
 * item goes into the folders it was in, found by name from the top of the target drive down or
 * created; a folder is recovered with everything in it. Folders that exist are used as they are;
 * a file that exists is skipped, recovered under a new name or overwritten, as the request's
 * overwrite behaviour says. Files are uploaded by the transfer tasks (createRecoveryHandlers) while
 * the folders are walked; a file that fails does not stop the others, its failure is collected
 * and raised once all are done (waitForRecoveryCompletenessCheckingIgnorableExceptions). After
 * each file the callback that the session caches as "transferCallBackFunction", if any, is given
 * the file's row and the recovered file.
 */
public class RecoveryHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private static final String TRANSFER_CALLBACK_KEY = "transferCallBackFunction";
    private static final String PROPERTY_MAX_THREADS = "onedrive.recovery.max.threads";
    private static final String PERMISSION_FILES_READ_WRITE_ALL = "Files.ReadWrite.All";
    private static final String ROOT_ITEM_ID = "root";
    private static final String CONFLICT_BEHAVIOR = "@microsoft.graph.conflictBehavior";
    private static final String CONFLICT_BEHAVIOR_FAIL = "fail";
    private static final long TRANSFER_POLL_MILLIS = 100;

    protected PointRow pointRow;
    private OverwriteBehaviour overwriteBehaviour;
    private BlockingQueue<Runnable> transfers;

    /**
     * The items of the target folders by their names in lower case (names do not differ by case
     * in a drive), keyed by the drive and the folder's id; loaded once per folder.
     */
    private final Map<String, Map<String, DriveItem>> targetChildren = new ConcurrentHashMap<>();

    @Override
    public void init(OneDriveSessionFactory<?, ?> sessionFactory) {
        super.init(sessionFactory);
        pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(sessionFactory));
        targetChildren.clear();
    }

    /**
     * Recovers each object (a path of vids from a drive down to an item) of the request's exports.
     */
    @Override
    protected void voidHandle() {
        checkRecoveryAccessibility();
        for (OlrProtocol.ExchangeExport export : ProtobufUtil.getExports(getSessionFactory())) {
            for (String objectPath : export.getObjectsList()) {
                AtomicBoolean finished = new AtomicBoolean(false);
                List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
                List<Future<?>> futures = createRecoveryHandlers(finished, ignorableExceptions);
                try {
                    recoverDriveItem(RowUtils.removeVidPrefixesFromPath(objectPath), "");
                } finally {
                    waitForRecoveryCompletenessCheckingIgnorableExceptions(futures, finished, ignorableExceptions);
                }
            }
        }
    }

    /**
     * Fails when the recovery cannot write to the target.
     */
    public void checkRecoveryAccessibility() {
        checkRecoveryPermissions();
    }

    /**
     * Fails with NOT_ENOUGH_PERMISSION when the access token does not grant writing files.
     */
    protected void checkRecoveryPermissions() {
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission(new String[]{PERMISSION_FILES_READ_WRITE_ALL})) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permission \"%s\" to modify OneDrive info.",
                            new Object[]{PERMISSION_FILES_READ_WRITE_ALL})
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .build();
        }
    }

    /**
     * The Graph path of the drive the items are recovered to, e.g. "drives/{id}"; by default the
     * drive they were backed up from.
     */
    protected String getDriveEid(String driveId) {
        return String.join("/", "drives", driveId);
    }

    /**
     * Starts the transfer tasks, which upload the files that recoverDriveItem hands them until
     * {@code finished} is set and none is left. A file that fails is logged and its failure added
     * to {@code ignorableExceptions}.
     */
    public List<Future<?>> createRecoveryHandlers(AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        transfers = queue;
        int threadCount = ApplicationContextProvider.getIntProperty(PROPERTY_MAX_THREADS);
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        SessionFactory<?, ?> session = SessionUtil.getSession();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            futures.add(executor.submit(() -> {
                SessionUtil.setSession(session);
                transfer(queue, finished, ignorableExceptions);
            }));
        }
        executor.shutdown();
        return futures;
    }

    private void transfer(BlockingQueue<Runnable> queue, AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        try {
            while (true) {
                Runnable task = queue.poll(TRANSFER_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (Objects.isNull(task)) {
                    if (finished.get() && queue.isEmpty()) {
                        return;
                    }
                    continue;
                }
                try {
                    task.run();
                } catch (Throwable throwable) {
                    getSessionFactory().error("A file cannot be recovered: {}", throwable.getMessage(), throwable);
                    ignorableExceptions.add(CommonException.cast(throwable));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets the transfer tasks end once the files handed to them are done and waits for them. Fails
     * when some files could not be recovered, naming their failures.
     */
    public void waitForRecoveryCompletenessCheckingIgnorableExceptions(List<Future<?>> futures, AtomicBoolean finished,
                                                                       List<CommonException> ignorableExceptions) {
        finished.set(true);
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw CommonException.build(e);
            } catch (ExecutionException e) {
                throw CommonException.cast(e.getCause());
            }
        }
        if (!ignorableExceptions.isEmpty()) {
            throw CommonException.build("%d files cannot be recovered: %s", ignorableExceptions.size(),
                    ignorableExceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("; ")));
        }
    }

    /**
     * Recovers the item at the end of the path: a path of ids that, after the ids of the given
     * leading path, starts with the id of a drive row, followed by the ids of the folders the item
     * is in and the item's own. A path ending at the drive recovers everything at the top of it.
     */
    public void recoverDriveItem(String path, String leadingPath) {
        OneDriveDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        String[] ids = StringUtils.splitNotEmptyPath(path);
        int driveIndex = StringUtils.splitNotEmptyPath(leadingPath).length;
        DriveRow driveRow = ids.length > driveIndex ? daoFactory.getDriveDao().get(ids[driveIndex]) : null;
        if (Objects.isNull(driveRow)) {
            throw CommonException.build("There is no backup information about the drive in the path \"%s\"", path);
        }
        String driveEid = getDriveEid(driveRow.getExternalId());
        if (ids.length == driveIndex + 1) {
            getSessionFactory().info("Drive \"{}\" is recovered", driveRow.getName());
            daoFactory.getDriveItemDao().getRootDriveItemRows(pointRow, driveRow.getId())
                    .forEach(row -> recoverItem(driveEid, ROOT_ITEM_ID, row));
            return;
        }
        DriveItemRow driveItemRow = daoFactory.getDriveItemDao().get(ids[ids.length - 1]);
        if (Objects.isNull(driveItemRow)) {
            throw CommonException.build("There is no backup information about the drive item in the path \"%s\"", path);
        }
        String parentId = ROOT_ITEM_ID;
        for (DriveItemRow parentRow : OneDriveUtil.getParents(getSessionFactory(), pointRow, driveItemRow)) {
            parentId = obtainFolder(driveEid, parentId, parentRow.getName()).getId();
        }
        recoverItem(driveEid, parentId, driveItemRow);
    }

    // A folder is made (or found) at once and its items recovered into it; a file goes to the
    // transfer tasks.
    private void recoverItem(String driveEid, String targetParentId, DriveItemRow row) {
        getSessionFactory().isAborted();
        if (!row.isContainer()) {
            transfers.add(() -> recoverFile(driveEid, targetParentId, row));
            return;
        }
        String folderId = obtainFolder(driveEid, targetParentId, row.getName()).getId();
        getSessionFactory().getDaoFactory().getDriveItemDao()
                .getChildren(pointRow, row.getExternalDriveId(), row.getExternalId(), Dao.EMPTY_CRITERIA)
                .forEach(child -> recoverItem(driveEid, folderId, child));
    }

    private DriveItem obtainFolder(String driveEid, String parentId, String name) {
        Map<String, DriveItem> children = getTargetChildren(driveEid, parentId);
        synchronized (children) {
            DriveItem folder = children.get(StringUtils.lowerCase(name));
            if (Objects.nonNull(folder) && Objects.nonNull(folder.getFolder())) {
                return folder;
            }
            DriveItem body = new DriveItem();
            body.setName(name);
            body.setFolder(new DriveItem.Folder());
            ObjectNode json = ApplicationContextProvider.getObjectMapper().valueToTree(body);
            json.put(CONFLICT_BEHAVIOR, CONFLICT_BEHAVIOR_FAIL);
            folder = getDriveItemGate().create(Office365Util.createCriteriaV1(String.join("/", driveEid, "items", parentId, "children"))
                    .setBody(json.toString(), BodyFormat.OBJECT));
            children.put(StringUtils.lowerCase(folder.getName()), folder);
            getSessionFactory().debug("Folder \"{}\" is created in {}", name, parentId);
            return folder;
        }
    }

    private void recoverFile(String driveEid, String parentId, DriveItemRow row) {
        Map<String, DriveItem> children = getTargetChildren(driveEid, parentId);
        String name = row.getName();
        if (children.containsKey(StringUtils.lowerCase(name))) {
            if (overwriteBehaviour == OverwriteBehaviour.SKIP) {
                getSessionFactory().info("File \"{}\" exists, it is skipped", name);
                return;
            }
            if (overwriteBehaviour == OverwriteBehaviour.RENAME) {
                name = Office365Util.rename(name);
            }
        }
        File content = getSessionFactory().getDaoFactory().getFileDao().getFile(row, pointRow, OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX);
        if (!content.isFile()) {
            throw CommonException.build("The content of file \"%s\" is not in the repository", row.getName());
        }
        DriveItem driveItem;
        try (InputStream is = new FileInputStream(content)) {
            driveItem = getDriveItemGate().putContent(Office365Util.createCriteriaV1(String.join("/", driveEid, "items",
                    parentId + ":", UriUtils.encodePathSegment(name, StandardCharsets.UTF_8) + ":", "content")), is, content.length());
        } catch (IOException e) {
            throw CommonException.build(e);
        }
        children.put(StringUtils.lowerCase(driveItem.getName()), driveItem);
        getSessionFactory().getProcessedSize().addAndGet(content.length());
        getSessionFactory().info("File \"{}\" is recovered as \"{}\"", row.getName(), driveItem.getName());
        @SuppressWarnings("unchecked")
        Consumer<Pair<DriveItemRow, DriveItem>> callback =
                (Consumer<Pair<DriveItemRow, DriveItem>>) getSessionFactory().peekCachedValue(TRANSFER_CALLBACK_KEY);
        if (Objects.nonNull(callback)) {
            callback.accept(Pair.of(row, driveItem));
        }
    }

    private Map<String, DriveItem> getTargetChildren(String driveEid, String folderId) {
        return targetChildren.computeIfAbsent(String.join("/", driveEid, folderId), key -> {
            Map<String, DriveItem> children = new ConcurrentHashMap<>();
            IteratorGate<DriveItem> pages = getDriveItemGate().bind(Office365Util.createCriteriaV1(
                    String.join("/", driveEid, "items", folderId, "children")));
            while (pages.hasNext()) {
                pages.next();
                pages.getValue().forEach(child -> children.put(StringUtils.lowerCase(child.getName()), child));
            }
            return children;
        });
    }

    private DriveItemGate getDriveItemGate() {
        return getSessionFactory().getGateFactory().getDriveItemGate();
    }
}
