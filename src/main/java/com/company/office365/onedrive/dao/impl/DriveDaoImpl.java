/*
 * Spring component for the drive table. Every drive read lives in the default methods of the drive
 * interface, which call the generic DAO methods this class inherits.
 */
package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;

import org.springframework.stereotype.Component;

@Component
public class DriveDaoImpl extends AbstractDao<DriveRow> implements DriveDao {

    /**
     * The drives need no scripts of their own.
     */
    public DriveDaoImpl() {
        super(null);
    }
}
