/*
 * Answers a SharePoint search request and stores the result as the session's Java response.
 * voidHandle reads the site vid, an optional path of item vids, the string filters and the limit.
 * With no path it searches the whole site tree; otherwise the type of the last path element picks
 * a single list, a document library or a sub-site as the start. Sites, lists and document library
 * items are found by name through the injected child search handlers. Each child is prepared with
 * init right before handleChild runs it. List items are matched here by comparing each field value
 * against every filter.
 */
package com.company.office365.sharepoint.handler.search;

import com.company.core.dao.model.PointRow;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointVoidHandler;
import com.company.office365.sharepoint.handler.SharePointSiteItemType;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info.DriveItem;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.Office365Info.SharePointInfo;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.JavaResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.office365.onedrive.util.OneDriveUtil.getFullDriveItemPath;
import static com.company.office365.onedrive.util.OneDriveUtil.getFullDriveItemPathVid;
import static com.company.office365.sharepoint.util.SharePointUtils.driveRowToProtobufBuilder;
import static com.company.office365.sharepoint.util.SharePointUtils.getSharePointDocumentLibraryItemPathVid;
import static com.company.office365.sharepoint.util.SharePointUtils.retrieveFieldValue;
import static com.company.office365.sharepoint.util.SharePointUtils.sharePointListItemRowToProtobufBuilder;
import static com.company.office365.sharepoint.util.SharePointUtils.sharePointListRowToProtobufBuilder;
import static com.company.office365.sharepoint.util.SharePointUtils.sharePointSiteRowToProtobuf;
import static com.company.product.util.RowUtils.getVidId;
import static com.company.product.util.RowUtils.getVidPrefix;
import static com.company.product.util.StringUtils.joinPath;
import static com.company.product.util.StringUtils.notEmpty;
import static com.company.product.util.StringUtils.splitPath;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope gives each handler instance its own injected child handlers, so the state set by
 * their init calls is not shared with other searches.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointSearchHandler extends AbstractSharePointVoidHandler {

    /**
     * Raised when the last path element points to a drive item under a list item.
     */
    private static final String MSG_SEARCH_IN_LIST_ITEM_DRIVE_ITEM_IS_NOT_SUPPORTED
            = "Search in list item drive item is not supported";
    /**
     * Formatted with siteItemId, which is still the request's site id when this is thrown, because
     * the path loop never ran.
     */
    private static final String MSG_INVALID_SITE_ITEM_ID = "Invalid site item id \"%s\"";

    /**
     * Child handler that finds sites by name; prepared by searchSiteRows.
     */
    @Autowired
    private SharePointSiteSearchHandler sharePointSiteSearchHandler;
    @Autowired
    private SharePointListSearchHandler sharePointListSearchHandler;
    @Autowired
    private SharePointDocumentLibrarySearchHandler sharePointDocumentLibrarySearchHandler;

    /**
     * The request's mailbox field carries the site vid and its folder field carries the path of
     * item vids. Every match is added to one SharePointInfo builder, which is wrapped into the
     * status only after the whole search ends.
     */
    @Override
    protected void voidHandle() {
        ExchangeSearch exchangeSearch = ProtobufUtil.getSearch(getSessionFactory());
        String siteId = getVidId(exchangeSearch.getMailbox());
        String searchPath = exchangeSearch.getFolder();
        List<StringFilter> messagesList = exchangeSearch.getMessagesList();
        int limit = exchangeSearch.getLimit();

        SharePointInfo.Builder sharePointInfoBuilder = SharePointInfo.newBuilder();

        // An empty folder means the search covers the whole site tree, not one branch of it.
        if (StringUtils.isEmpty(searchPath)) {
            searchInSiteData(siteId, limit, messagesList, sharePointInfoBuilder);
        } else {
            searchFromLeaf(siteId, searchPath, limit, messagesList, sharePointInfoBuilder);
        }

        getSessionFactory().getStatus().setJava(JavaResponse.newBuilder()
                .setOffice365(Office365Info.newBuilder().setSharePointInfo(sharePointInfoBuilder)));
    }

    /**
     * Sites matched by name are added first. The main site and all of its sub-sites at every level
     * are then searched one by one, but only those marked recoverable. For example, a main site
     * that is not recoverable with two recoverable sub-sites gives two searchInOneSite calls.
     */
    private void searchInSiteData(String siteId,
                                  int limit,
                                  List<StringFilter> messagesList,
                                  SharePointInfo.Builder sharePointInfoBuilder) {
        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        PointRow pointRow = getPointRow();
        sharePointInfoBuilder.addAllSite(searchSiteRows(siteId, limit, messagesList).stream()
                .map(row -> sharePointSiteRowToProtobuf(sessionFactory, pointRow, row))
                .collect(toList()));
        SharePointSiteRow mainSiteRow = getSessionFactory()
                .getDaoFactory().getSharePointSiteDao().get(siteId);
        List<SharePointPathableSiteRow> siteRows = new ArrayList<>();
        if (mainSiteRow.isRecoverable()) {
            siteRows.add(new SharePointPathableSiteRow(mainSiteRow));
        }
        siteRows.addAll(obtainAllLevelSubSites(pointRow, mainSiteRow).stream()
                .filter(s -> s.getSharePointSiteRow().isRecoverable())
                .collect(toList()));
        siteRows.forEach(siteRow -> searchInOneSite(siteRow, limit, messagesList, sharePointInfoBuilder));
    }

    /**
     * init must come before handleChild, because init stores the site id, filters and limit that
     * the child uses.
     */
    private List<SharePointPathableSiteRow> searchSiteRows(String siteId, int limit, List<StringFilter> messagesList) {
        sharePointSiteSearchHandler.init(getSessionFactory(), siteId, messagesList,
                limit);
        return handleChild(sharePointSiteSearchHandler);
    }

    /**
     * The site's display path is its parent path plus its display name, and it prefixes every list
     * and library path below. The lists matched by name are fetched once and split by drive id, so
     * each list goes to just one of the two branches.
     */
    private void searchInOneSite(SharePointPathableSiteRow pathableSiteRow,
                                 int limit,
                                 List<StringFilter> messagesList,
                                 SharePointInfo.Builder sharePointInfoBuilder) {
        SharePointSiteRow siteRow = pathableSiteRow.getSharePointSiteRow();
        String externalSiteId = siteRow.getExternalId();
        String sitePath = StringUtils.joinPath(pathableSiteRow.getPath(), siteRow.getDisplayName());
        List<SharePointListRow> siteListRows = searchListRows(externalSiteId, limit, messagesList);
        // Lists without a drive are plain lists, the others are document libraries
        searchInSiteLists(siteRow, sitePath, siteListRows.stream()
                        .filter(r -> isNull(r.getExternalDriveId()))
                        .collect(toSet()),
                limit, messagesList, sharePointInfoBuilder);
        searchInSiteDocumentLibraries(externalSiteId, sitePath, siteListRows.stream()
                        .filter(r -> nonNull(r.getExternalDriveId()))
                        .collect(toSet()),
                limit, messagesList, sharePointInfoBuilder);
    }

    /**
     * Each list matched by name is added as a result. After that, the items of every plain list on
     * the site are searched, not only the lists that matched by name.
     */
    private void searchInSiteLists(SharePointSiteRow siteRow,
                                   String sitePath,
                                   Set<SharePointListRow> listRowsFoundByName,
                                   int limit,
                                   List<StringFilter> messagesList,
                                   SharePointInfo.Builder sharePointInfoBuilder) {
        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        PointRow pointRow = getPointRow();
        listRowsFoundByName.forEach(listRow -> sharePointInfoBuilder
                .addList(sharePointListRowToProtobufBuilder(sessionFactory, pointRow, siteRow, listRow, sitePath,
                        true)));
        Set<SharePointListRow> listRows = obtainNonDocumentLibraryLists(getPointRow(), siteRow.getExternalId());
        searchInSiteListItemsPreparingDetailSearchResult(siteRow, sitePath, listRows, limit, messagesList,
                sharePointInfoBuilder);
    }

    /**
     * Each list loads its items and its shown field definitions once, and reuses them for every
     * item in that list. The list path is the site path plus the list display name.
     */
    private void searchInSiteListItemsPreparingDetailSearchResult(SharePointSiteRow siteRow,
                                                                  String sitePath,
                                                                  Set<SharePointListRow> listRows,
                                                                  int limit,
                                                                  List<StringFilter> messagesList,
                                                                  SharePointInfo.Builder sharePointInfoBuilder) {
        PointRow pointRow = getPointRow();
        listRows.forEach(listRow -> {
            List<SharePointListItemRow> listItemRows =
                    getSessionFactory().getDaoFactory().getSharePointListItemDao().getListItems(pointRow,
                    listRow.getExternalId());
            String listPath = StringUtils.joinPath(sitePath, listRow.getDisplayName());
            List<SPListField> spListFields = obtainShownListFields(pointRow, listRow);
            listItemRows.forEach(listItemRow -> addSiteListItemData(siteRow, listRow, listPath, spListFields,
                    listItemRow, messagesList, sharePointInfoBuilder));
        });
    }

    /**
     * A separate result entry is added for each matching field, so one item with two matching
     * fields appears twice.
     */
    private void addSiteListItemData(SharePointSiteRow siteRow,
                                     SharePointListRow listRow,
                                     String listPath,
                                     List<SPListField> spListFields,
                                     SharePointListItemRow listItemRow,
                                     List<StringFilter> messagesList,
                                     SharePointInfo.Builder sharePointInfoBuilder) {
        searchInSiteListItemData(spListFields, listItemRow.getId(), messagesList)
                .forEach(listItemFieldRow ->
                        addSiteListItemFieldData(siteRow, listRow, listPath, spListFields, listItemRow,
                                listItemFieldRow, sharePointInfoBuilder));
    }

    /**
     * The label uses the column title when a field definition with that column id exists, and the
     * field row name otherwise. For example, a "Status" column holding "Open" gives "Status:
     * Open".
     */
    private void addSiteListItemFieldData(SharePointSiteRow siteRow,
                                          SharePointListRow listRow,
                                          String listPath,
                                          List<SPListField> spListFields,
                                          SharePointListItemRow listItemRow,
                                          SharePointListItemFieldRow listItemFieldRow,
                                          SharePointInfo.Builder sharePointInfoBuilder) {
        SPListField spListField =
                SharePointUtils.getSpListFieldByExternalListColumnId(spListFields,
                        listItemFieldRow.getExternalListColumnId());
        sharePointInfoBuilder.addList(sharePointListItemRowToProtobufBuilder(
                getSessionFactory(), getPointRow(), siteRow, listRow, listItemRow,
                String.format("%s: %s",
                        nonNull(spListField) ? spListField.getTitle() : listItemFieldRow.getName(),
                        retrieveFieldValue(spListField, listItemFieldRow)),
                listPath, true));
    }

    /**
     * Every drive linked to the site is loaded. A drive is added as a library result only when its
     * external id matches a library found by name. The item search then covers all of the site's
     * drives, starting at the root ("" parent folder) under the path site path plus drive name.
     */
    private void searchInSiteDocumentLibraries(String externalSiteId,
                                               String path,
                                               Set<SharePointListRow> documentLibraryRows,
                                               int limit,
                                               List<StringFilter> messagesList,
                                               SharePointInfo.Builder sharePointInfoBuilder) {
        DriveDao driveDao = getSessionFactory()
                .getDaoFactory().getDriveDao();
        PointRow pointRow = getPointRow();
        List<DriveRow> driveRows = obtainDrives(pointRow, externalSiteId).stream()
                .map(r -> driveDao.get(r.getDriveId()))
                .collect(toList());
        driveRows.stream()
                .filter(r -> {
                    String externalDriveId = r.getExternalId();
                    return documentLibraryRows.stream()
                            .anyMatch(l -> l.getExternalDriveId().equals(externalDriveId));
                })
                .forEach(driveRow -> {
                    SharePointListRow listDriveRow =
                            getSessionFactory()
                                    .getDaoFactory().getSharePointListDao().getByExternalDriveId(pointRow,
                                    externalSiteId, driveRow.getExternalId());
                    sharePointInfoBuilder.addDriveItem(driveRowToProtobufBuilder(getFullSitePath(driveRow),
                            driveRow, listDriveRow, path));
                });
        driveRows.forEach(drive -> searchInDocumentLibraryData(drive.getId(), "",
                StringUtils.joinPath(path, drive.getName()), limit, messagesList, sharePointInfoBuilder));
    }

    /**
     * The same child instance is re-initialised for each site, so its state always belongs to the
     * current call.
     */
    private List<SharePointListRow> searchListRows(String externalSiteId,
                                                   int limit,
                                                   List<StringFilter> messagesList) {
        sharePointListSearchHandler.init(getSessionFactory(), externalSiteId,
                messagesList, limit);
        return handleChild(sharePointListSearchHandler);
    }

    /**
     * Each path element is a vid whose prefix names its SharePointSiteItemType. Earlier elements
     * record the ids of the site, list, library and library item, and the last one picks the
     * target. For example, site/list/list-item searches that list, while site/library/library-item
     * searches from that item inside that library. List item elements record no id, and a path
     * with no elements throws.
     */
    private void searchFromLeaf(String siteId,
                                String searchPath,
                                int limit,
                                List<StringFilter> messagesList,
                                SharePointInfo.Builder sharePointInfoBuilder) {
        String[] itemPaths = splitPath(searchPath);
        String siteItemId = siteId;
        String listId = "";
        String driveId = "";
        String driveItemId = "";
        SharePointSiteItemType sharePointSiteItemType = null;
        // The type of the last path element decides where the search starts
        for (String item : itemPaths) {
            sharePointSiteItemType = SharePointSiteItemType.valueOf(getVidPrefix(item));
            switch (sharePointSiteItemType) {
                case SHARE_POINT_SITE:
                    siteItemId = getVidId(item);
                    break;
                case SHARE_POINT_LIST:
                    listId = getVidId(item);
                    break;
                case SHARE_POINT_DOCUMENT_LIBRARY:
                    driveId = getVidId(item);
                    break;
                case SHARE_POINT_DOCUMENT_LIBRARY_ITEM:
                    driveItemId = getVidId(item);
                    break;
            }
        }
        if (isNull(sharePointSiteItemType)) {
            throw CommonException.build(MSG_INVALID_SITE_ITEM_ID, siteItemId);
        }
        // Every search branch except the site one ignores the limit.
        switch (sharePointSiteItemType) {
            case SHARE_POINT_SITE:
                searchInSiteData(siteItemId, limit, messagesList, sharePointInfoBuilder);
                break;
            case SHARE_POINT_LIST:
            case SHARE_POINT_LIST_ITEM:
                searchInSiteList(siteItemId, listId, messagesList, sharePointInfoBuilder);
                break;
            case SHARE_POINT_DOCUMENT_LIBRARY:
            case SHARE_POINT_DOCUMENT_LIBRARY_ITEM:
                searchInSiteDocumentLibraryData(driveId, driveItemId, limit, messagesList,
                        sharePointInfoBuilder);
                break;
            case SHARE_POINT_LIST_ITEM_DRIVE_ITEM:
                throwError(MSG_SEARCH_IN_LIST_ITEM_DRIVE_ITEM_IS_NOT_SUPPORTED);
                break;
        }
    }

    /**
     * Every item of the list is checked, and each item with any matching field is added once,
     * together with all of its fields.
     */
    private void searchInSiteList(String siteId,
                                  String listId,
                                  List<StringFilter> messagesList,
                                  SharePointInfo.Builder sharePointInfoBuilder) {
        PointRow pointRow = getPointRow();
        SharePointSiteRow siteRow = getSessionFactory()
                .getDaoFactory().getSharePointSiteDao().get(siteId);
        SharePointListRow listRow = getSessionFactory()
                .getDaoFactory().getSharePointListDao().get(listId);
        List<SPListField> spListFields = obtainShownListFields(pointRow, listRow);
        getSessionFactory().getDaoFactory()
                .getSharePointListItemDao().getListItems(pointRow, listRow.getExternalId())
                .forEach(listItemRow -> searchInSiteListItem(siteRow, listRow, spListFields, listItemRow,
                        messagesList, sharePointInfoBuilder));
    }

    private void searchInSiteListItem(SharePointSiteRow siteRow,
                                      SharePointListRow listRow,
                                      List<SPListField> spListFields,
                                      SharePointListItemRow listItemRow,
                                      List<StringFilter> messagesList,
                                      SharePointInfo.Builder sharePointInfoBuilder) {
        String listItemId = listItemRow.getId();
        if (!searchInSiteListItemData(spListFields, listItemId, messagesList).isEmpty()) {
            sharePointInfoBuilder.addListItem(sharePointListItemRowToProtobufBuilder(
                    getSessionFactory(), siteRow, listRow, listItemRow,
                    spListFields, obtainListItemFields(getPointRow(), listItemId), true, true, true));
        }
    }

    /**
     * The library name is used as the root of the result paths. An empty driveItemId makes the
     * search start at the library root.
     */
    private void searchInSiteDocumentLibraryData(String driveId,
                                                 String driveItemId,
                                                 int limit,
                                                 List<StringFilter> messagesList,
                                                 SharePointInfo.Builder sharePointInfoBuilder) {
        searchInDocumentLibraryData(driveId, driveItemId,
                getSessionFactory().getDaoFactory()
                        .getDriveDao().get(driveId).getName(),
                limit, messagesList, sharePointInfoBuilder);
    }

    /**
     * Loads the item's field rows, then filters them with the overload below.
     */
    private Set<SharePointListItemFieldRow> searchInSiteListItemData(List<SPListField> spListFields,
                                                                     String listItemId,
                                                                     List<StringFilter> messagesList) {
        return searchInSiteListItemData(spListFields, obtainListItemFields(getPointRow(), listItemId), messagesList);
    }

    /**
     * A field matches when its non-empty value contains any filter pattern, compared in upper
     * case, so "abc" matches "xABCy". The set keeps a field that matches several filters only
     * once. An empty filter list returns an empty set.
     */
    private Set<SharePointListItemFieldRow> searchInSiteListItemData(List<SPListField> spListFields,
                                                                     List<SharePointListItemFieldRow> listItemFields,
                                                                     List<StringFilter> messagesList) {
        Set<SharePointListItemFieldRow> listItemFieldRows = new HashSet<>();
        for (StringFilter stringFilter : messagesList) {
            String upperCasePattern = stringFilter.getPattern().toUpperCase();
            for (SharePointListItemFieldRow listItemFieldRow : listItemFields) {
                String fieldValue = retrieveFieldValue(spListFields, listItemFieldRow);
                if (notEmpty(fieldValue) && fieldValue.toUpperCase().contains(upperCasePattern)) {
                    listItemFieldRows.add(listItemFieldRow);
                }
            }
        }
        return listItemFieldRows;
    }

    /**
     * The child handler finds the matching items under parentFolderId. Each result's id is the
     * full site vid path joined with the item's library path vid. Its path is the given display
     * path joined with the item's full drive path.
     */
    private void searchInDocumentLibraryData(String driveId,
                                             String parentFolderId,
                                             String path,
                                             int limit,
                                             List<StringFilter> messagesList,
                                             SharePointInfo.Builder sharePointInfoBuilder) {
        List<DriveItemRow> driveItemRows = searchDriveItemRows(driveId, parentFolderId, limit, messagesList);
        DriveRow driveRow = getSessionFactory()
                .getDaoFactory().getDriveDao().get(driveId);
        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        driveItemRows.forEach(driveItemRow -> {
            DriveItem.Builder item = OneDriveUtil.driveItemToProtobuf(driveItemRow);
            // Internal folders are not shown in search results
            if (!item.getName().equals("Internal folder")) {
                item.setId(StringUtils.joinPathWithProbablyStartingSlash(getFullSitePath(driveRow),
                        getSharePointDocumentLibraryItemPathVid(getFullDriveItemPathVid(sessionFactory, driveItemRow,
                                driveRow))));
                item.setPath(joinPath(path, getFullDriveItemPath(sessionFactory, driveItemRow)));
                sharePointInfoBuilder.addDriveItem(item);
            }
        });
    }

    /**
     * Looks up the site that owns the drive through the site-drive link, then builds that site's
     * full vid path.
     */
    private String getFullSitePath(DriveRow driveRow) {
        PointRow pointRow = getPointRow();
        return SharePointUtils.getFullSitePathVid(getSessionFactory(),
                getSessionFactory().getDaoFactory()
                        .getSharePointSiteDao().getSharePointSiteRow(pointRow,
                        getSessionFactory().getDaoFactory()
                                .getSharePointSiteDriveDao()
                                .getExternalSiteIdByDriveId(pointRow, driveRow.getId())));
    }

    /**
     * init stores the filters, drive, start folder and limit that handleChild then uses.
     */
    private List<DriveItemRow> searchDriveItemRows(String driveId,
                                                   String parentFolderId,
                                                   int limit,
                                                   List<StringFilter> messagesList) {
        sharePointDocumentLibrarySearchHandler.init(getSessionFactory(), messagesList,
                driveId, parentFolderId, limit);
        return handleChild(sharePointDocumentLibrarySearchHandler);
    }

}
