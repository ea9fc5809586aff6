package com.company.office365.onedrive.gate;

import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.Office365Gate;

/**
 * Drives of Microsoft Graph: one drive ("drives/{id}") or the drives of a site ("sites/{id}/drives").
 */
public interface DriveGate extends Office365Gate<Drive> {
}
