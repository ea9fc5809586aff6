/*
 * A Graph gate for list column definitions whose COLUMN_PATH constant holds the "columns" path
 * segment.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ColumnDefinition;

public interface SharePointListColumnGate2 extends
        Office365Gate<ColumnDefinition> {
    /**
     * Set once when the interface initializes, through the private static helper below.
     */
    CharSequence COLUMN_PATH = getColumnPath();

    private static CharSequence getColumnPath() {
        return "columns";
    }
}
