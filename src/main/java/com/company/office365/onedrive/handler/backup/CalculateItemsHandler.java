package com.company.office365.onedrive.handler.backup;

import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;

import java.util.Objects;

/**
 * Sets the used size of the drive row to the size of the drive's files, as Graph's delta of the
 * drive's root lists them. When the items are to be counted, the folders (the root not included)
 * and files it lists are counted as discovered too.
 */
public class CalculateItemsHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final DriveRow driveRow;
    private final boolean countItems;

    public CalculateItemsHandler(DriveRow driveRow, boolean countItems) {
        this.driveRow = driveRow;
        this.countItems = countItems;
    }

    @Override
    protected void voidHandle() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        IteratorGate<DriveItem> pages = sessionFactory.getGateFactory().getDriveItemGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "root", "delta")));
        long size = 0;
        long folders = 0;
        long files = 0;
        while (pages.hasNext()) {
            sessionFactory.isAborted();
            pages.next();
            for (DriveItem item : pages.getValue()) {
                if (Objects.nonNull(item.getDeleted()) || Objects.nonNull(item.getRoot())) {
                    continue;
                }
                if (Objects.nonNull(item.getFile())) {
                    files++;
                    size += Objects.nonNull(item.getSize()) ? item.getSize() : 0;
                } else {
                    folders++;
                }
            }
        }
        driveRow.setUsedSize(size);
        if (countItems) {
            sessionFactory.getDetailedFolders().getDiscoveredCount().addAndGet(folders);
            sessionFactory.getDetailedFiles().getDiscoveredCount().addAndGet(files);
        }
        sessionFactory.debug("Drive \"{}\" ({}): {} folders, {} files of {} bytes", driveRow.getName(), driveRow.getExternalId(),
                folders, files, size);
    }
}
