/*
 * Sums the used sizes of all drives of one site. For each drive returned by the site drive gate,
 * the one injected drive size handler is initialised with that drive and run as a child. The
 * shared list size logic adds the drive totals into the running result. Logs report the start, the
 * drive count and the combined size.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.product.util.ConverterUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteDriveSizeHandler extends AbstractSharePointListSizeHandler<SharePointSiteDrive> {
    @Autowired
    private SharePointDriveSizeHandler sharePointDriveSizeHandler;

    private SharePointSite sharePointSite;



    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSite sharePointSite) {
        // The site id is the single data id used to fetch the drives of the site.
        super.init(sessionFactory, sharePointSite.id);
        super.setGettingSize(true);
        this.sharePointSite = sharePointSite;
    }

    @Override
    protected Long initResult() {
        return 0L;
    }

    @Override
    protected ItemGate<SharePointSiteDrive> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointSiteDriveGate();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getSiteDriveBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinSiteDriveCountToBeParalleled();
    }


    @Override
    protected Long getItemSize(SharePointSiteDrive sharePointSiteDrive) {
        // Init and handleChild run back to back on the same thread, which the drive handler's
        // thread-local requires.
        sharePointDriveSizeHandler.init(getSessionFactory(), sharePointSiteDrive);
        return handleChild(sharePointDriveSizeHandler);
    }

    @Override
    protected void preProcessItems(String[] dataIds) {
        getSessionFactory().info("Start calculating the size of the drives under site \"{}\" (site id = \"{}\")",
            sharePointSite.getDisplayName(),
            sharePointSite.id);
    }

    @Override
    protected void postProcessItems(String[] dataIds, int itemCount, Long result) {
        getSessionFactory().info("There are {} drive(s) under site \"{}\" (site id = \"{}\") which have common size {}",
            itemCount,
            sharePointSite.getDisplayName(),
            sharePointSite.id,
            ConverterUtils.formatSize(result));
    }

}
