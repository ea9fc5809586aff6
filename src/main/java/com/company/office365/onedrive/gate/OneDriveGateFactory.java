package com.company.office365.onedrive.gate;

import com.company.core.gate.GateFactory;
import com.company.office365.onedrive.gate.impl.DriveGateImpl;
import com.company.office365.onedrive.gate.impl.DriveItemGateImpl;
import com.company.office365.onedrive.gate.impl.UserGateImpl;

/**
 * The Microsoft Graph gates of the OneDrive jobs: drives, drive items and users. Each is made once
 * per factory with the factory's session factory.
 */
public class OneDriveGateFactory extends GateFactory {

    public DriveGate getDriveGate() {
        return getInstance(DriveGateImpl.class);
    }

    public DriveItemGate getDriveItemGate() {
        return getInstance(DriveItemGateImpl.class);
    }

    public UserGate getUserGate() {
        return getInstance(UserGateImpl.class);
    }
}
