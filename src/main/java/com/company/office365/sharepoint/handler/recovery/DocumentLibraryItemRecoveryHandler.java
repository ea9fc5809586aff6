/*
 * Recovers OneDrive items into one SharePoint document library drive chosen up front. `init`
 * passes the session factory to the base handler and stores the target drive descriptor.
 * `getDriveEid` later sends recovery to that drive by building a `drives/<id>` path and logging
 * the drive used. The permission check stops the run with a `NOT_ENOUGH_PERMISSION` error when the
 * OAuth2 gate does not confirm the two write scopes.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.handler.recovery.RecoveryHandler;
import com.company.office365.sharepoint.handler.recovery.data.DriveDescriptor;
import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DocumentLibraryItemRecoveryHandler extends RecoveryHandler {

    private static final String MSG_RECOVERY_TO_DRIVE = "Recovery to drive with drive id: \"%s\", name: \"%s\"";
    private DriveDescriptor driveDescriptor;

    /**
     * Must be called before handling, because `getDriveEid` reads `driveDescriptor` without a null
     * check.
     */
    public void init(
            OneDriveSessionFactory<? extends OneDriveDaoFactory, ? extends OneDriveGateFactory> sessionFactory,
            DriveDescriptor driveDescriptor
    ) {
        super.init(sessionFactory);
        this.driveDescriptor = driveDescriptor;
    }

    protected void checkRecoveryPermissions() {
        // Both scope names are passed to the gate in one `hasPermission` call, and a false answer
        // becomes a `CommonException` carrying the protocol's not-enough-permission code.
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission(new String[]{
                "Files.ReadWrite.All",
                "Sites.ReadWrite.All"
        })) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permission \"%s\" or \"%s\" to modify OneDrive info.",
                            new Object[]{"Files.ReadWrite.All", "Sites.ReadWrite.All"})
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .build();
        }
    }

    @Override
    protected String getDriveEid(String driveId) {
        // The `driveId` argument is not used; the target always comes from the descriptor, e.g. a
        // descriptor id `abc` yields `drives/abc`.
        getSessionFactory().info(String.format(MSG_RECOVERY_TO_DRIVE, driveDescriptor.getDriveId(), driveDescriptor.getName()));
        return String.join("/", "drives", driveDescriptor.getDriveId());
    }
}
