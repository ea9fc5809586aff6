/*
 * Base for handlers that answer a SharePoint info request. voidHandle asks the subclass for a
 * SharePointInfo builder through obtainItemInfo. It nests that builder inside an Office365 info in
 * the Java response of the session status. getItemInfoDescriptor reads the request's exchange list
 * and checks that its mailbox names a stored site. It then takes the leaf of the folder path,
 * detects the leaf's item type and packs path, type, id and paging into a descriptor. addListItem
 * decides whether a list item is reported as a drive item, as a full list item, or not at all.
 */
package com.company.office365.sharepoint.handler.list;

import com.company.core.dao.model.PointRow;
import com.company.core.util.ProtobufUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.handler.AbstractSharePointVoidHandler;
import com.company.office365.sharepoint.handler.SharePointSiteItemType;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;

public abstract class AbstractSharePointInfoHandler extends AbstractSharePointVoidHandler {

    private static final String MSG_INVALID_SITE_ID = "Invalid site id \"%s\"";
    protected static final String MSG_INVALID_ITEM_ID = "Invalid item id \"%s\"";

    /**
     * Immutable bundle of the request path, the detected item type, the id from the leaf item, and
     * the paging start and limit from the request.
     */
    protected static class ItemInfoDescriptor {

        private final String path;
        private final SharePointSiteItemType sharePointSiteItemType;
        private final String itemId;
        private final long start;
        private final long limit;

        public ItemInfoDescriptor(String path, SharePointSiteItemType sharePointSiteItemType,
                                  String itemId, long start, long limit) {
            this.path = path;
            this.sharePointSiteItemType = sharePointSiteItemType;
            this.itemId = itemId;
            this.start = start;
            this.limit = limit;
        }

        public String getPath() {
            return path;
        }

        public SharePointSiteItemType getSharePointSiteItemType() {
            return sharePointSiteItemType;
        }

        public String getItemId() {
            return itemId;
        }

        public long getStart() {
            return start;
        }

        public long getLimit() {
            return limit;
        }

    }

    /**
     * Called from voidHandle; the builder returned becomes the sharePointInfo of the status
     * response.
     */
    protected abstract JavaProtocol.Office365Info.SharePointInfo.Builder obtainItemInfo();

    @Override
    protected void voidHandle() {
        getSessionFactory().getStatus().setJava(
                PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(
                        JavaProtocol.Office365Info.newBuilder().setSharePointInfo(obtainItemInfo())));
    }

    /**
     * Validates the site first, because getExchangeList throws when the site id is unknown. It
     * then validates the item: a leaf whose type cannot be detected is rejected with
     * MSG_INVALID_ITEM_ID. The stored id is RowUtils.getVidId of the leaf, not the raw leaf
     * string.
     */
    protected ItemInfoDescriptor getItemInfoDescriptor() {
        final OlrProtocol.ExchangeList exchangeList = getExchangeList();
        final String path = exchangeList.getFolder();
        final String itemVid = SharePointUtils.getLeafPathItem(path);

        final SharePointSiteItemType sharePointSiteItemType = detectSharePointSiteItemType(itemVid);
        if (Objects.isNull(sharePointSiteItemType)) {
            throw CommonException.build(MSG_INVALID_ITEM_ID, itemVid);
        }

        return new ItemInfoDescriptor(path, sharePointSiteItemType, RowUtils.getVidId(itemVid), exchangeList.getStart(),
                exchangeList.getLimit());
    }

    /**
     * Reads the exchange list from the session. The id taken from its mailbox field must resolve
     * to a stored site row, or CommonException is thrown with that id.
     */
    private OlrProtocol.ExchangeList getExchangeList() {
        final OlrProtocol.ExchangeList exchangeList = ProtobufUtil.getExchangeList(getSessionFactory());
        final String siteId = RowUtils.getVidId(exchangeList.getMailbox());
        if (Objects.isNull(getSessionFactory().getDaoFactory()
                .getSharePointSiteDao().get(siteId))) {
            throw CommonException.build(MSG_INVALID_SITE_ID, siteId);
        }
        return exchangeList;
    }

    /**
     * Delegates to SharePointUtils with the session and the current point row. A null result means
     * no known item type matched, and callers treat that as an invalid item id.
     */
    protected SharePointSiteItemType detectSharePointSiteItemType(String itemId) {
        return SharePointUtils.detectSharePointSiteItemType(getSessionFactory(), getPointRow(), itemId);
    }

    /**
     * Has three outcomes. If the list item has a drive-item row with a null parent id, that drive
     * item is added. If the drive-item row has a parent, nothing is added. If there is no
     * drive-item row, the list item itself is added with its fields.
     */
    protected void addListItem(PointRow pointRow, SharePointListRow listRow, SharePointListItemRow listItemRow,
                               List<SPListField> spListFields, boolean listItemDrillingDown,
                               JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final SharePointListItemDriveItemRow listItemDriveItemRow = getListItemDriveItemRow(pointRow, listItemRow.getId());
        if (Objects.nonNull(listItemDriveItemRow)) {
            if (Objects.isNull(listItemDriveItemRow.getParentId())) {
                addListItemDriveItem(listItemDriveItemRow, resultBuilder);
            }
        } else {
            addRealListItem(pointRow, listRow, listItemRow, spListFields, listItemDrillingDown, resultBuilder);
        }
    }

    /**
     * Looks up by point and list item id, so the result reflects only the given point's data.
     */
    protected SharePointListItemDriveItemRow getListItemDriveItemRow(PointRow pointRow, String listItemId) {
        return getSessionFactory().getDaoFactory()
                .getSharePointListItemDriveItemDao().get(pointRow, listItemId);
    }

    protected void addListItemDriveItem(SharePointListItemDriveItemRow listItemDriveItemRow,
                                        JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        resultBuilder.addDriveItem(SharePointUtils.listItemDriveItemRowToProtobufBuilder(listItemDriveItemRow));
    }

    /**
     * Converts with field values from obtainListItemFields for the same point and item. It passes
     * null as the second argument and fixed true and false for the last two flags.
     */
    private void addRealListItem(PointRow pointRow, SharePointListRow listRow, SharePointListItemRow listItemRow,
                                 List<SPListField> spListFields, boolean listItemDrillingDown,
                                 JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        resultBuilder.addListItem(SharePointUtils.sharePointListItemRowToProtobufBuilder(
                getSessionFactory(), null,
                listRow, listItemRow, spListFields, obtainListItemFields(pointRow, listItemRow.getId()),
                listItemDrillingDown, true, false
        ));
    }

}
