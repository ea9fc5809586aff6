/*
 * Sums the sizes of all lists of one site. Each list that is not a document library is sized by a
 * fresh list item size handler run as a child, and is counted as discovered. Document libraries
 * contribute 0 here. The size of every list, zeros included, is also stored by list id in the map
 * given to init; SharePointSizeHandler passes one map to every site, so it gathers list sizes
 * across all of them.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.ApplicationContextProvider;
import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.util.ConverterUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListSizeHandler extends AbstractSharePointListSizeHandler<SharePointList> {

    /**
     * Replaced by the map passed to init; when init receives null, the sizes of single lists are
     * not recorded.
     */
    private Map<String, Long> listSizes = new HashMap<>();
    private SharePointSite sharePointSite;


    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSite sharePointSite, Map<String, Long> listSizes) {
        // The site id is the single data id for fetching the lists.
        super.init(sessionFactory, sharePointSite.id);
        super.setGettingSize(true);
        this.sharePointSite = sharePointSite;
        this.listSizes = listSizes;
    }

    @Override
    protected Long initResult() {
        return 0L;
    }

    @Override
    protected ItemGate<SharePointList> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointListGate();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListCountToBeParalleled();
    }

    @Override
    protected Long getItemSize(SharePointList sharePointList) {
        return getListSize(sharePointList);
    }


    private Long getListSize(SharePointList sharePointList) {
        // Document libraries keep this 0 and are neither counted nor sized here.
        Long size = 0L;
        if (!sharePointList.isDocumentLibrary()) {
            getSessionFactory().getDetailedLists().getDiscoveredCount().incrementAndGet();
            // A new prototype bean for each list, because each child handler holds the list it was
            // initialised with.
            SharePointListItemSizeHandler sharePointListItemSizeHandler = ApplicationContextProvider.getBean(SharePointListItemSizeHandler.class);
            sharePointListItemSizeHandler.init(getSessionFactory(), sharePointSite, sharePointList);
            size = handleChild(sharePointListItemSizeHandler);
        }
        if (Objects.nonNull(listSizes)) {
            // A list id that is seen twice replaces the earlier entry.
            listSizes.put(sharePointList.id, size);
        }
        return size;
    }


    @Override
    protected void preProcessItems(String[] dataIds) {
        this.getSessionFactory().info("Start calculating the size of the lists of the site \"{}\" (site id: \"{}\", WEB URL: \"{}\")",
            sharePointSite.getDisplayName(),
            sharePointSite.id,
            sharePointSite.webUrl);
    }

    @Override
    protected void postProcessItems(String[] dataIds, int itemCount, Long result) {
        this.getSessionFactory().info("There are {} lists under site \"{}\" (site id: \"{}\", WEB URL: \"{}\") which have common size {}",
            itemCount,
            sharePointSite.getDisplayName(),
            sharePointSite.id,
            sharePointSite.webUrl,
            ConverterUtils.formatSize(result)
        );
    }

}
