/*
 * Session factory of the OneDrive jobs that owns three counters, for drives, folders and files.
 * They are created once with the factory and handed out as the same instances to the code that
 * updates and reads them. The base class receives them as step infos and, when backup details are
 * filled, under three keys of their own.
 */
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Session factory of the OneDrive jobs: the counters of the drives, folders and files backed up.
 */
public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory> extends SessionFactory<D, G> {

    private final DetailedInfo detailedDrives = new DetailedInfo("ONEDRIVE_BACKUP_DRIVES");
    private final DetailedInfo detailedFolders = new DetailedInfo("ONEDRIVE_BACKUP_FOLDERS");
    private final DetailedInfo detailedFiles = new DetailedInfo("ONEDRIVE_BACKUP_FILES");

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> dispatcher) {
        super(request, dispatcher);
    }

    public DetailedInfo getDetailedDrives() {
        return detailedDrives;
    }

    public DetailedInfo getDetailedFolders() {
        return detailedFolders;
    }

    public DetailedInfo getDetailedFiles() {
        return detailedFiles;
    }

    @Override
    protected List<DetailedInfo> getStepInfos() {
        // Order is drives, folders, files; each call builds a new fixed-size list around the same
        // three counters.
        return Arrays.asList(detailedDrives, detailedFolders, detailedFiles);
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> resources) {
        // The base class fills its own details first, then each counter adds its entry under its
        // key.
        super.fillBackupDetails(resources);
        fillBackupDetails(resources, "cnt_od_drv", detailedDrives);
        fillBackupDetails(resources, "cnt_od_fld", detailedFolders);
        fillBackupDetails(resources, "cnt_od_fl", detailedFiles);
    }
}
