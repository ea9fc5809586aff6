package com.company.office365.onedrive.handler;

import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.Office365Util;
import com.microsoft.graph.http.GraphServiceException;

import java.util.Objects;

/**
 * Reads a drive from Microsoft Graph ("drives/{id}") as a new drive row, not saved and without id,
 * point, relationship or used size yet. When the drive may be missing, a drive that Graph does not
 * know gives null instead of an error.
 */
public class ObtainDriveHandler extends AbstractHandler<DriveRow, OneDriveSessionFactory<?, ?>> {

    private static final int STATUS_NOT_FOUND = 404;

    private final String driveId;
    private final boolean mayBeMissing;

    public ObtainDriveHandler(String driveId, boolean mayBeMissing) {
        this.driveId = driveId;
        this.mayBeMissing = mayBeMissing;
    }

    @Override
    protected DriveRow doHandle() {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", driveId));
        Drive drive;
        try {
            drive = getSessionFactory().getGateFactory().getDriveGate().get(criteria);
        } catch (GraphServiceException e) {
            if (mayBeMissing && e.getResponseCode() == STATUS_NOT_FOUND) {
                getSessionFactory().warn("Drive \"{}\" is not found", driveId);
                return null;
            }
            throw e;
        }
        DriveRow driveRow = new DriveRow();
        driveRow.setExternalId(drive.getId());
        driveRow.setName(drive.getName());
        driveRow.setDriveType(drive.getDriveType());
        driveRow.setWebUrl(drive.getWebUrl());
        driveRow.setOwnerName(getOwnerName(drive.getOwner()));
        driveRow.setCreated(OneDriveUtil.toTimestamp(drive.getCreatedDateTime()));
        driveRow.setModified(OneDriveUtil.toTimestamp(drive.getLastModifiedDateTime()));
        if (Objects.nonNull(drive.getQuota())) {
            driveRow.setTotalSize(drive.getQuota().getTotal());
        }
        return driveRow;
    }

    // The display name of the owning user, else of the owning group.
    private static String getOwnerName(Identity owner) {
        if (Objects.isNull(owner)) {
            return null;
        }
        User user = Objects.nonNull(owner.getUser()) ? owner.getUser() : owner.getGroup();
        return Objects.nonNull(user) ? user.getDisplayName() : null;
    }
}
