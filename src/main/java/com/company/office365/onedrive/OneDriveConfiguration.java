package com.company.office365.onedrive;

import com.company.core.BlobCleanup;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.util.OneDriveUtil;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the OneDrive part (whose components the core scans): the blobs of file
 * contents are deleted with the last drive item row that names them.
 */
@Configuration
public class OneDriveConfiguration {

    @PostConstruct
    private void postConstruct() {
        BlobCleanup.registerHandler(OneDriveUtil.DRIVE_ITEM_BLOB_PREFIX + "content.blob", DriveItemRow.class, DriveItemRow.ID_INDEX);
    }
}
