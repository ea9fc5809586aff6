package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

/**
 * The OneDrive side of a backup: what a point records of the folders and files it backed up.
 */
public final class BackupHandler {

    private BackupHandler() {
    }

    /**
     * Records how many folders and files the run saved, and how many the point holds with its
     * parents. The drives are recorded by the backup they belong to, which counts them.
     */
    public static void createPointAttributes(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        PointAttributeDao pointAttributeDao = sessionFactory.getDaoFactory().getPointAttributeDao();
        DriveItemDao driveItemDao = sessionFactory.getDaoFactory().getDriveItemDao();
        pointAttributeDao.save(RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.FOLDER_COUNT,
                sessionFactory.getDetailedFolders().getSavedCount().get()));
        pointAttributeDao.save(RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.FOLDER_COUNT_FULL,
                driveItemDao.getCount(pointRow, true)));
        pointAttributeDao.save(RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.FILE_COUNT,
                sessionFactory.getDetailedFiles().getSavedCount().get()));
        pointAttributeDao.save(RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, AttributeCode.FILE_COUNT_FULL,
                driveItemDao.getCount(pointRow, false)));
    }
}
