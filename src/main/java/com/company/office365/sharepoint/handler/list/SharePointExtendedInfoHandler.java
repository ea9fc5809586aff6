/*
 * Answers an extended-info request for a single SharePoint list item. The descriptor comes from
 * the first export entry of the request, not from the exchange list that the base class reads.
 * Only the list-item type is accepted. The item is added through the inherited addListItem once
 * for each list at the current point whose external id equals the item's external list id. The
 * handler is a prototype-scoped Spring bean, so each lookup gets a fresh instance.
 */
package com.company.office365.sharepoint.handler.list;

import com.company.core.dao.model.PointRow;
import com.company.core.util.ProtobufUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.handler.SharePointSiteItemType;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class SharePointExtendedInfoHandler extends AbstractSharePointInfoHandler {

    private static final String MSG_SHARE_POINT_ITEM_TYPE_DOES_NOT_SUPPORT =
            "Obtaining extended info is not supported for SharePoint item type \"%s\"!";

    @Override
    protected JavaProtocol.Office365Info.SharePointInfo.Builder obtainItemInfo() {
        return obtainExtendedInfo();
    }

    private JavaProtocol.Office365Info.SharePointInfo.Builder obtainExtendedInfo() {
        final ItemInfoDescriptor itemInfoDescriptor = getItemInfoDescriptor();
        final SharePointSiteItemType sharePointSiteItemType = itemInfoDescriptor.getSharePointSiteItemType();
        final String itemId = itemInfoDescriptor.getItemId();

        final JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder =
                JavaProtocol.Office365Info.SharePointInfo.newBuilder();

        // Serves only SHARE_POINT_LIST_ITEM; any other detected type throws with the type's name
        // in the message.
        switch (sharePointSiteItemType) {
            case SHARE_POINT_LIST_ITEM -> obtainListItem(itemId, resultBuilder);
            default -> throw CommonException.build(MSG_SHARE_POINT_ITEM_TYPE_DOES_NOT_SUPPORT,
                    sharePointSiteItemType.name());
        }

        return resultBuilder;
    }

    /**
     * Overrides the base lookup, so the base site-id check is not applied here. Start and limit
     * are always 0. Only the first export is examined, and an empty export list throws
     * unsupported.
     */
    @Override
    protected ItemInfoDescriptor getItemInfoDescriptor() {
        final List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(getSessionFactory());
        for (OlrProtocol.ExchangeExport export : exports) {
            final String path = export.getFolder();
            final String itemVid = SharePointUtils.getLeafPathItem(path);

            final SharePointSiteItemType sharePointSiteItemType = detectSharePointSiteItemType(itemVid);
            if (Objects.isNull(sharePointSiteItemType)) {
                throw CommonException.build(MSG_INVALID_ITEM_ID, itemVid);
            }

            return new ItemInfoDescriptor(path, sharePointSiteItemType, RowUtils.getVidId(itemVid), 0, 0);
        }
        throw CommonException.unsupported();
    }

    /**
     * Loads the item by id alone, then the lists of its external site at the current point. Each
     * list whose external id matches the item's list adds the item with that list's shown fields
     * and drilling down off, so more than one match adds the item more than once.
     */
    private void obtainListItem(String listItemId, JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder) {
        final PointRow pointRow = getPointRow();
        final SharePointListItemRow listItemRow = getSessionFactory().getDaoFactory()
                .getSharePointListItemDao().get(listItemId);
        final List<SharePointListRow> listRows = getSessionFactory().getDaoFactory()
                .getSharePointListDao().getLists(pointRow, listItemRow.getExternalSiteId());
        listRows.stream().filter(listRow -> Objects.equals(listRow.getExternalId(), listItemRow.getExternalListId()))
                .forEach(listRow -> addListItem(pointRow, listRow, listItemRow, obtainShownListFields(pointRow, listRow), false,
                        resultBuilder));
    }

}
