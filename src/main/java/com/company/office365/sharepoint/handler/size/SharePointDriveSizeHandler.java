/*
 * Calculates the used size of one site drive. It loads the drive row through a child handler, runs
 * item calculation for that row, counts the drive as discovered and returns the row's used size.
 * The drive is read from a thread-local, so for each drive init and doHandle must run on the same
 * thread.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.handler.Handler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.CalculateItemsHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.util.ConverterUtils;

import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointDriveSizeHandler extends AbstractSharePointHandler<Long> {

    private static final String MSG_START_TO_CALC_DRIVE_SIZE = "Start calculating the size of the drive \"%s\" (drive id = \"%s\")";
    private static final String MSG_DRIVE_HAS_SIZE = "Drive \"%s\" (drive id = \"%s\") has size %s";


    // Kept per thread because a single instance may be used by concurrent size calculations
    private final ThreadLocal<SharePointSiteDrive> sharePointSiteDrive = new ThreadLocal<>();



    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteDrive sharePointSiteDrive) {
        super.init(sessionFactory);
        // Sets the drive only for the current thread, so a shared instance can be re-initialised
        // for another drive on another thread without disturbing this one.
        this.sharePointSiteDrive.set(sharePointSiteDrive);
    }

    @Override
    protected Long doHandle() {
        String driveId = sharePointSiteDrive.get().getDriveId();
        String driveName = sharePointSiteDrive.get().getName();
        getSessionFactory().info(String.format(MSG_START_TO_CALC_DRIVE_SIZE, driveName, driveId));
        // Error handling wraps only the drive lookup; the item calculation below works on the row
        // it returns.
        DriveRow driveRow = handleError(() -> (DriveRow) handleChild((Handler) new ObtainDriveHandler(driveId, false)));
        handleChild((Handler) new CalculateItemsHandler(driveRow, false));
        getSessionFactory().getDetailedDrives().getDiscoveredCount().incrementAndGet();
        // May be null; then no size is logged and null is returned to the caller.
        Long driveSize = driveRow.getUsedSize();
        if (Objects.nonNull(driveSize)) {
            getSessionFactory().info(String.format(MSG_DRIVE_HAS_SIZE, driveName, driveId, ConverterUtils.formatSize(driveSize)));
        }
        return driveSize;
    }

}
