/*
 * Carries the state of one drive through a recovery. The drive id and name are fixed by the
 * constructor. The source and actual item ids, the stored list row and the target list start as
 * null and are filled through setters, so callers must allow for null until those setters have
 * run.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.pojo.list.SPList;

public class DriveDescriptor {

    private final String driveId;
    private final String name;
    /**
     * Null until setSourceItemId is called; it is kept apart from actualItemId so that both ids
     * stay available together.
     */
    private String sourceItemId;
    private String actualItemId;
    private SharePointListRow sharePointListRow;
    private SPList targetList;

    public DriveDescriptor(final String driveId, final String name) {
        this.driveId = driveId;
        this.name = name;
    }

    public String getDriveId() {
        return driveId;
    }

    public String getName() {
        return name;
    }

    public String getSourceItemId() {
        return sourceItemId;
    }

    public void setSourceItemId(String sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    public String getActualItemId() {
        return actualItemId;
    }

    public void setActualItemId(String actualItemId) {
        this.actualItemId = actualItemId;
    }

    public SharePointListRow getSharePointListRow() {
        return sharePointListRow;
    }

    public void setSharePointListRow(SharePointListRow sharePointListRow) {
        this.sharePointListRow = sharePointListRow;
    }

    public SPList getTargetList() {
        return targetList;
    }

    public void setTargetList(SPList targetList) {
        this.targetList = targetList;
    }
}
