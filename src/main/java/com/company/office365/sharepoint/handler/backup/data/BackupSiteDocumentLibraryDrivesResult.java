/*
 * Holds a set of drive ids. The constructor copies the given set into a new HashSet, so later
 * changes to the caller's set do not show here, and it keeps null when passed null.
 */
package com.company.office365.sharepoint.handler.backup.data;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class BackupSiteDocumentLibraryDrivesResult {

    private final Set<String> driveIds;

    public BackupSiteDocumentLibraryDrivesResult(Set<String> driveIds) {
        this.driveIds = Objects.nonNull(driveIds) ? new HashSet<>(driveIds) : null;
    }

    public Set<String> getDriveIds() {
        return driveIds;
    }

}
