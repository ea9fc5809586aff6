/*
 * Sums the sizes of the items of one SharePoint list; the list size handler runs it as a child for
 * lists that are not document libraries. Items are read through the list item gate. Each item is
 * counted as discovered when its size is taken, and start and end messages with the item count and
 * the total are logged.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.util.ConverterUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemSizeHandler extends AbstractSharePointListSizeHandler<SharePointListItem> {

    private SharePointList sharePointList;


    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     SharePointSite sharePointSite,
                     SharePointList sharePointList) {
        // Passes the site id and the list id as the data ids the parent handler uses to fetch the
        // items.
        super.init(sessionFactory, sharePointSite.id, sharePointList.id);
        super.setGettingSize(true);
        this.sharePointList = sharePointList;
    }

    @Override
    protected Long initResult() {
        // Starting value of the running total that processItemPart adds each part to.
        return 0L;
    }

    @Override
    protected ItemGate<SharePointListItem> getItemGate() {
        SharePointListItemGate gate = getSessionFactory().getGateFactory().getSharePointListItemGate();
        // The select and expand fields depend on whether the list is a document library, and they
        // are set on every call before the gate is returned.
        gate.setUpSelectAndExpandFields(sharePointList.isDocumentLibrary());
        return gate;
    }

    protected int getMaxThreadCount() {
        // The thread cap and the parallel threshold come from the list item settings, separate
        // from the list and drive settings used by the sibling handlers.
        return sharePointPropertyHolder.getListItemBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListItemCountToBeParalleled();
    }

    @Override
    protected Long getItemSize(SharePointListItem sharePointListItem) {
        // Each call counts one item as discovered, whichever thread sizes it.
        getSessionFactory().getDetailedListItems().getDiscoveredCount().incrementAndGet();
        return sharePointListItem.getSize();
    }

    @Override
    protected void preProcessItems(String[] dataIds) {
        getSessionFactory().info("Start calculating the size of the list \"{}\" (list id = \"{}\")", sharePointList.getDisplayName(), sharePointList.id);
    }

    @Override
    protected void postProcessItems(String[] dataIds, int itemCount, Long result) {
        getSessionFactory().info("There are {} list items under list \"{}\" (list id = \"{}\") which have common size {}", itemCount, sharePointList.getDisplayName(), sharePointList.id, ConverterUtils.formatSize(result));
    }

}
