package com.company.office365.onedrive.dao.model;

/**
 * What a backed-up drive belongs to: the document library of a site.
 */
public enum DriveRelationship {
    SITE
}
