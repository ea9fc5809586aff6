package com.company.office365.onedrive.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.serializer.ISerializer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The drive items of the repository as the jobs show them: their protobuf form, their paths (of
 * names and of vids) from the root of their drive, their sizes, and the search among them.
 */
public final class OneDriveUtil {

    /**
     * The start of the names of the blobs holding the content of files.
     */
    public static final String DRIVE_ITEM_BLOB_PREFIX = "od_drive_item_";

    public static final String DRIVE_VID_PREFIX = "DRIVE";
    public static final String DRIVE_ITEM_VID_PREFIX = "DRIVE_ITEM";

    private static final long MILLIS_IN_SECOND = 1000L;
    private static final ISerializer GRAPH_SERIALIZER = new DefaultSerializer(new DefaultLogger());
    private static final int STATUS_NOT_FOUND = 404;

    private OneDriveUtil() {
    }

    /**
     * The item as a protobuf drive item: its vid, name, size, modified time (the created time when
     * it has none) in seconds and whether it is a container.
     */
    public static JavaProtocol.Office365Info.DriveItem.Builder driveItemToProtobuf(DriveItemRow driveItemRow) {
        Long size = driveItemRow.getSize();
        Date modified = Objects.nonNull(driveItemRow.getModified()) ? driveItemRow.getModified() : driveItemRow.getCreated();
        return JavaProtocol.Office365Info.DriveItem.newBuilder()
                .setId(RowUtils.getVid(DRIVE_ITEM_VID_PREFIX, driveItemRow))
                .setName(driveItemRow.getName())
                .setSize(Objects.nonNull(size) ? size : 0)
                .setModified(Objects.nonNull(modified) ? modified.getTime() / MILLIS_IN_SECOND : 0)
                .setFlags(JavaProtocolExtender.getContainerOrNothingFlag(driveItemRow.isContainer()));
    }

    /**
     * The list item of the file (or folder) of the drive, as Graph answers "items/{id}/listItem": a
     * drive item whose id is the list item's id. Null when the item has no list item, as in a drive
     * that is not a document library.
     */
    public static DriveItem getDriveItemAsList(OneDriveSessionFactory<?, ?> sessionFactory, String driveId, DriveItem driveItem) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", driveId, "items", driveItem.getId(), "listItem"));
        try {
            return sessionFactory.getGateFactory().getDriveItemGate().get(criteria);
        } catch (GraphServiceException e) {
            if (e.getResponseCode() == STATUS_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The path of the names of the folders the item is in, from the top of its drive down, as the
     * point of the session sees them (the drive's root folder not included), e.g. "Documents/2024"
     * for a file in folder 2024 of folder Documents; empty for an item at the top.
     */
    public static String getFullDriveItemPath(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        return getParents(sessionFactory, RepositoryUtil.getSourceSavepoint(sessionFactory), driveItemRow).stream()
                .map(DriveItemRow::getName).collect(Collectors.joining("/"));
    }

    /**
     * The path of vids from the drive down to the item itself, through the folders the item is in
     * as the point of the session sees them, e.g. "DRIVE:d/DRIVE_ITEM:f/DRIVE_ITEM:i".
     */
    public static String getFullDriveItemPathVid(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, DriveRow driveRow) {
        List<String> vids = new ArrayList<>();
        vids.add(RowUtils.getVid(DRIVE_VID_PREFIX, driveRow));
        getParents(sessionFactory, RepositoryUtil.getSourceSavepoint(sessionFactory), driveItemRow)
                .forEach(parent -> vids.add(RowUtils.getVid(DRIVE_ITEM_VID_PREFIX, parent)));
        vids.add(RowUtils.getVid(DRIVE_ITEM_VID_PREFIX, driveItemRow));
        return StringUtils.joinPath(vids);
    }

    /**
     * The folders the item is in, from the top of its drive down, as the point holds them: the
     * newest row of each parent among the point's chain, up to the drive's root folder (not
     * included) or the first parent the point does not hold.
     */
    public static List<DriveItemRow> getParents(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow, DriveItemRow driveItemRow) {
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        List<DriveItemRow> parents = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String parentId = driveItemRow.getExternalParentId();
        while (Objects.nonNull(parentId) && visited.add(parentId)) {
            DriveItemRow parent = driveItemDao.getItem(pointRow, driveItemRow.getExternalDriveId(), parentId);
            if (Objects.isNull(parent) || parent.isRoot()) {
                break;
            }
            parents.add(parent);
            parentId = parent.getExternalParentId();
        }
        Collections.reverse(parents);
        return parents;
    }

    /**
     * Sets the used size of the drive to the size of the files the point holds in it.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow, String pointId) {
        PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(pointId);
        driveRow.setUsedSize(sessionFactory.getDaoFactory().getDriveItemDao().getFilesSize(pointRow, driveRow.getExternalId()));
    }

    /**
     * Sets the size of a folder to the size of the files the point holds in it, at any depth; a
     * file keeps its own size.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, String pointId) {
        if (!driveItemRow.isContainer()) {
            return;
        }
        PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(pointId);
        driveItemRow.setSize(sessionFactory.getDaoFactory().getDriveItemDao()
                .getFolderSize(pointRow, driveItemRow.getExternalDriveId(), driveItemRow.getExternalId()));
    }

    /**
     * The items of the drive (internal id) whose names hold the filter's pattern, whatever its
     * case, as the point of the session holds them; with a folder (internal id, empty for none)
     * only those in that folder, at any depth.
     */
    public static List<DriveItemRow> searchDriveItems(OneDriveSessionFactory<?, ?> sessionFactory, StringFilter stringFilter,
                                                      String driveId, String parentFolderId) {
        OneDriveDaoFactory daoFactory = sessionFactory.getDaoFactory();
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        DriveRow driveRow = daoFactory.getDriveDao().get(driveId);
        if (Objects.isNull(driveRow)) {
            return new ArrayList<>();
        }
        List<DriveItemRow> rows = daoFactory.getDriveItemDao().search(pointRow, DriveItemRow.EXTERNAL_DRIVE_ID_COLUMN_NAME,
                driveRow.getExternalId(), DriveItemRow.NAME_COLUMN_NAME, stringFilter.getPattern()).stream()
                .filter(row -> !row.isRoot())
                .collect(Collectors.toList());
        if (StringUtils.isEmpty(parentFolderId) || rows.isEmpty()) {
            return rows;
        }
        DriveItemRow folderRow = daoFactory.getDriveItemDao().get(parentFolderId);
        if (Objects.isNull(folderRow)) {
            return new ArrayList<>();
        }
        Map<String, String> folderParents = new HashMap<>();
        daoFactory.getDriveItemDao().getDriveItems(pointRow, driveRow.getExternalId()).stream()
                .filter(DriveItemRow::isContainer)
                .forEach(row -> folderParents.put(row.getExternalId(), row.getExternalParentId()));
        return rows.stream()
                .filter(row -> isInFolder(row, folderRow.getExternalId(), folderParents))
                .collect(Collectors.toList());
    }

    /**
     * The Graph SDK model object as the given model class of this program, through its JSON; null
     * for null.
     */
    public static <T> T fromGraphObject(Object graphObject, Class<T> type) {
        if (Objects.isNull(graphObject)) {
            return null;
        }
        try {
            return ApplicationContextProvider.getObjectMapper().readValue(GRAPH_SERIALIZER.serializeObject(graphObject), type);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * The time of a Graph date, null for none.
     */
    public static Timestamp toTimestamp(Date date) {
        return Objects.nonNull(date) ? new Timestamp(date.getTime()) : null;
    }

    /**
     * The entity tag without its quotes, braces and version, as the SharePoint list items keep
     * theirs: "\"{1A2B},3\"" gives "1A2B".
     */
    public static String normalizeETag(String eTag) {
        return Objects.nonNull(eTag) ? eTag.replaceAll("[\"{}]", "").split(",")[0] : null;
    }

    // Whether the folder is one of the item's parents, at any depth.
    private static boolean isInFolder(DriveItemRow row, String externalFolderId, Map<String, String> folderParents) {
        Set<String> visited = new HashSet<>();
        for (String parentId = row.getExternalParentId(); Objects.nonNull(parentId) && visited.add(parentId);
             parentId = folderParents.get(parentId)) {
            if (parentId.equals(externalFolderId)) {
                return true;
            }
        }
        return false;
    }
}
