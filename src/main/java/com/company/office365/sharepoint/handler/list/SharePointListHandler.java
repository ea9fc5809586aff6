/*
 * Builds one page of a SharePoint browse result for a recovery point, with the kind of listing
 * picked from the item type in the item info descriptor: a site's sub-sites, document libraries
 * and lists; a library's root or folder contents; a list's items; or the children of a list item's
 * drive item. Every branch adds entries to a single SharePointInfo builder and reads rows through
 * the session's DAO factory, passing the descriptor's start and limit as offset and limit. The
 * site and list branches also store a total count in the session status OLR results so the caller
 * can page, while the document library and drive item branches do not set it.
 */
package com.company.office365.sharepoint.handler.list;

import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container create a fresh handler each time one is requested.
 */
@Component
@Scope("prototype")
public class SharePointListHandler extends AbstractSharePointInfoHandler {

    /**
     * Format pattern that CommonException.build fills with the rejected drive id in
     * obtainDocumentLibrary.
     */
    private static final String MSG_INVALID_DRIVE_ID = "Invalid drive id \"%s\"";

    @Override
    protected JavaProtocol.Office365Info.SharePointInfo.Builder obtainItemInfo() {
        return obtainSiteItems();
    }

    private JavaProtocol.Office365Info.SharePointInfo.Builder obtainSiteItems() {

        final PointRow pointRow = getPointRow();
        final ItemInfoDescriptor itemInfoDescriptor = getItemInfoDescriptor();
        final String path = itemInfoDescriptor.getPath();
        final String itemId = itemInfoDescriptor.getItemId();
        final long start = itemInfoDescriptor.getStart();
        final long limit = itemInfoDescriptor.getLimit();

        final JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder = JavaProtocol.Office365Info.SharePointInfo.newBuilder();
        // An item type with no case here returns the empty builder without an error.
        switch (itemInfoDescriptor.getSharePointSiteItemType()) {
            case SHARE_POINT_SITE:
                obtainSite(pointRow, itemId, start, limit, resultBuilder);
                break;
            case SHARE_POINT_DOCUMENT_LIBRARY:
                obtainDocumentLibrary(pointRow, itemId, start, limit, resultBuilder);
                break;
            case SHARE_POINT_DOCUMENT_LIBRARY_ITEM:
                obtainDocumentLibraryItem(pointRow, itemId, start, limit, resultBuilder);
                break;
            case SHARE_POINT_LIST:
                obtainList(pointRow, itemId, start, limit, resultBuilder);
                break;
            case SHARE_POINT_LIST_ITEM:
                // Here itemId is the list item's own id, so the parent list id is taken from the
                // descriptor path and converted with RowUtils.getVidId before the list is looked
                // up.
                obtainListItem(pointRow, RowUtils.getVidId(SharePointUtils.getListIdFromListItemIdPath(path)), itemId, start, limit, resultBuilder);
                break;
            case SHARE_POINT_LIST_ITEM_DRIVE_ITEM:
                obtainListItemDriveItemById(pointRow, itemId, start, limit, resultBuilder);
                break;
        }

        return resultBuilder;
    }

    /**
     * The three kinds of child share one offset space. For example, with start 5, limit 10, 3
     * sub-sites and 4 libraries: no sub-site falls in range, so startDrives is 5 - 3 = 2 and
     * limitDrives is 10. Libraries 3 and 4 are added, so startList is max(2 - 4, 0) = 0 and
     * limitList is 10 - 2 = 8. The total becomes 3 + 4 + the list count.
     */
    private void obtainSite(PointRow pointRow, String siteId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainSubSites(pointRow, siteId, start, limit, resultBuilder);
        final SharePointSiteRow siteRow = getSessionFactory().getDaoFactory().getSharePointSiteDao().get(siteId);
        final String externalSiteId = siteRow.getExternalId();

        // Paging runs over sub-sites first, then document libraries, then the remaining lists
        long count = getSessionFactory().getDaoFactory().getSharePointSiteDao().getRecursiveCount(pointRow, externalSiteId);
        // For a site that is not recoverable, only sub-sites are listed and the total counts only
        // sub-sites.
        if (siteRow.isRecoverable()) {
            long startWithoutCount = start - count;
            final long startDrives = startWithoutCount > 0 ? startWithoutCount : 0;
            // getSiteCount holds only what obtainSubSites added, because the builder is new for
            // this request, so this is the room left on the page.
            final long limitDrives = limit - resultBuilder.getSiteCount();
            if (limitDrives > 0) {
                obtainDocumentLibraries(pointRow, externalSiteId, startDrives, limitDrives, resultBuilder);
            }
            long countDocumentLibraries = getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().getRecursiveCount(pointRow, externalSiteId);
            count += countDocumentLibraries;
            startWithoutCount = startDrives - countDocumentLibraries;
            final long startList = startWithoutCount > 0 ? startWithoutCount : 0;
            // Libraries are added as drive items, so getDriveItemCount is the number of library
            // slots already used on this page.
            final long limitList = limitDrives - resultBuilder.getDriveItemCount();
            if (limitList > 0) {
                obtainLists(pointRow, externalSiteId, startList, limitList, resultBuilder);
            }
            count += getSessionFactory().getDaoFactory().getSharePointListDao().getRecursiveCountNonDocumentLibraryLists(pointRow, externalSiteId);
        }

        // Runs for recoverable and non-recoverable sites alike, so the caller always gets a total
        // for a site listing.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setTotal(count));
    }

    /**
     * Turns the internal site id into its external id and fetches one page of sub-sites through
     * the inherited overload that takes DaoCriteria.
     */
    private void obtainSubSites(PointRow pointRow, String siteId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainSubSites(pointRow, getSessionFactory().getDaoFactory().getSharePointSiteDao().get(siteId).getExternalId(),
                DaoCriteria.newBuilder().setOffset(start).setLimit(limit)).forEach(siteRow -> addSite(siteRow, resultBuilder));
    }

    private void addSite(SharePointSiteRow siteRow, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        resultBuilder.addSite(SharePointUtils.sharePointSiteRowToProtobufBuilder(getSessionFactory(),
                getPointRow(), siteRow));
    }

    private void obtainLists(PointRow pointRow, String externalSiteId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainNonDocumentLibraryLists(pointRow, externalSiteId,
                DaoCriteria.newBuilder().setOffset(start).setLimit(limit)).forEach(r -> addList(r,
                resultBuilder));
    }

    /**
     * The list row is converted against the handler's current point row, not the pointRow
     * parameter passed along in obtainLists.
     */
    private void addList(SharePointListRow listRow, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        resultBuilder.addList(SharePointUtils.sharePointListRowToProtobufBuilder(getSessionFactory(),
                getPointRow(), listRow, true));
    }

    private void obtainDocumentLibraries(PointRow pointRow, String externalSiteId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainDrives(pointRow, externalSiteId,
                DaoCriteria.newBuilder().setOffset(start).setLimit(limit)).forEach(r -> addDrive(pointRow, externalSiteId, r,
                resultBuilder));
    }

    /**
     * Finds the list row whose drive matches this library within the site, then loads the drive
     * row. The drive size is recalculated for this point id before the drive is converted, so the
     * entry counts toward getDriveItemCount in obtainSite.
     */
    private void addDrive(PointRow pointRow, String externalSiteId, SharePointSiteDriveRow siteDriveRow, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final SharePointListRow listDriveRow = getSessionFactory().getDaoFactory().getSharePointListDao().getByExternalDriveId(pointRow, externalSiteId, siteDriveRow.getExternalDriveId());
        final DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(siteDriveRow.getDriveId());
        OneDriveUtil.recalculateSize(getSessionFactory(), driveRow, pointRow.getId());
        resultBuilder.addDriveItem(SharePointUtils.driveRowToProtobufBuilder(driveRow, listDriveRow));
    }

    /**
     * Only passes through to obtainListItems. obtainListItem also falls back to this method.
     */
    private void obtainList(PointRow pointRow, String listId, long start, long limit,
                            JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainListItems(pointRow, listId, start, limit, resultBuilder);
    }

    /**
     * The shown fields are worked out once per list and reused for every item on the page. The
     * total set afterwards is the list's recursive item count, not the page size.
     */
    private void obtainListItems(PointRow pointRow, String listId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final SharePointListRow listRow = getSessionFactory().getDaoFactory().getSharePointListDao().get(listId);
        final List<SPListField> spListFields = obtainShownListFields(pointRow, listRow);
        final String externalListId = listRow.getExternalId();
        getSessionFactory().getDaoFactory().getSharePointListItemDao().getRecursive(pointRow, externalListId,
                DaoCriteria.newBuilder().setOffset(start).setLimit(limit)).forEach(listItemRow -> addListItem(pointRow, listRow, listItemRow, spListFields, true, resultBuilder));
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setTotal(getSessionFactory().getDaoFactory().getSharePointListItemDao().getRecursiveCount(pointRow, externalListId)));
    }

    /**
     * When a drive item row is linked to the list item, its children are listed. Otherwise the
     * method falls back to the parent list's items with the same start and limit.
     */
    private void obtainListItem(PointRow pointRow, String listId, String listItemId, long start, long limit,
                                JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final SharePointListItemDriveItemRow listItemDriveItemRow = getListItemDriveItemRow(pointRow, listItemId);
        if (Objects.nonNull(listItemDriveItemRow)) {
            obtainListItemDriveItem(pointRow, listItemDriveItemRow, start, limit, resultBuilder);
        } else {
            obtainList(pointRow, listId, start, limit, resultBuilder);
        }
    }

    /**
     * Protected, unlike the other branch helpers, so a subclass can change how a drive item linked
     * to a list item is expanded.
     */
    protected void obtainListItemDriveItem(PointRow pointRow, SharePointListItemDriveItemRow listItemDriveItemRow, long start, long limit,
                                           JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        obtainListItemDriveItemChildrenItems(pointRow, listItemDriveItemRow, start, limit, resultBuilder);
    }

    private void obtainListItemDriveItemChildrenItems(PointRow pointRow, SharePointListItemDriveItemRow listItemDriveItemRow,
                                                      long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final List<SharePointListItemDriveItemRow> listItemDriveItemRows = getSessionFactory().getDaoFactory().getSharePointListItemDriveItemDao().getChildren(
                pointRow, listItemDriveItemRow.getExternalId(), DaoCriteria.newBuilder().setOffset(start).setLimit(limit)
        );
        listItemDriveItemRows.forEach(r -> addListItemDriveItem(r, resultBuilder));
    }

    /**
     * An unknown id leaves the builder empty with no error, unlike obtainDocumentLibrary, which
     * throws for an unknown drive.
     */
    private void obtainListItemDriveItemById(PointRow pointRow, String driveItemId, long start, long limit,
                                             JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final SharePointListItemDriveItemRow listItemDriveItemRow = getSessionFactory().getDaoFactory().getSharePointListItemDriveItemDao().get(driveItemId);
        if (Objects.nonNull(listItemDriveItemRow)) {
            obtainListItemDriveItem(pointRow, listItemDriveItemRow, start, limit, resultBuilder);
        }
    }

    /**
     * Checks that the drive exists before paging its root items, and throws a CommonException
     * naming the id if it does not.
     */
    private void obtainDocumentLibrary(PointRow pointRow, String driveId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        if (Objects.isNull(getSessionFactory().getDaoFactory().getDriveDao().get(driveId))) {
            throw CommonException.build(MSG_INVALID_DRIVE_ID, driveId);
        }
        prepareSiteDriveItems(pointRow, getSessionFactory().getDaoFactory().getDriveItemDao().getRootDriveItemRows(pointRow, driveId, DaoCriteria.newBuilder().setOffset(start).setLimit(limit)),
                resultBuilder, true);
    }

    /**
     * Filtering runs after the DAO has applied offset and limit, so a page with a skipped entry
     * holds fewer rows than limit. Only the library root listing passes true.
     */
    private void prepareSiteDriveItems(PointRow pointRow, List<DriveItemRow> driveItemRows, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder, boolean checkForSkippedItems) {
        driveItemRows.forEach(r -> {
            // With checking on, a row whose name is exactly "Internal folder" is left out; with
            // checking off, every row is added. getName is dereferenced only when checking is on.
            if (!checkForSkippedItems || !r.getName().equals("Internal folder")) {
                addDriveItem(pointRow, r, resultBuilder);
            }
        });
    }

    /**
     * The size is recalculated for each row, for this point id, before the row is converted and
     * added.
     */
    private void addDriveItem(PointRow pointRow, DriveItemRow driveItemRow, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        OneDriveUtil.recalculateSize(getSessionFactory(), driveItemRow, pointRow.getId());
        resultBuilder.addDriveItem(SharePointUtils.driveItemRowToProtobufBuilder(driveItemRow));
    }

    /**
     * Lists a folder's children with no name filter, so an "Internal folder" entry is shown below
     * the library root.
     */
    private void obtainDocumentLibraryItem(PointRow pointRow, String driveItemId, long start, long limit, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        prepareSiteDriveItems(pointRow, getSessionFactory().getDaoFactory().getDriveItemDao().getChildrenDriveItemRows(pointRow, driveItemId, DaoCriteria.newBuilder().setOffset(start).setLimit(limit)),
                resultBuilder, false);
    }
}
