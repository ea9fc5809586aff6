package com.company.office365.onedrive.dao;

import com.company.core.dao.DaoFactory;
import com.company.office365.onedrive.dao.impl.DriveDaoImpl;
import com.company.office365.onedrive.dao.impl.DriveItemDaoImpl;

/**
 * The DAOs of the OneDrive tables: drives and drive items.
 */
public class OneDriveDaoFactory extends DaoFactory {

    public DriveDao getDriveDao() {
        return getInstance(DriveDaoImpl.class);
    }

    public DriveItemDao getDriveItemDao() {
        return getInstance(DriveItemDaoImpl.class);
    }
}
