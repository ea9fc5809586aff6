package com.company.product.api.plugin.features.job;

/**
 * Names shared by the jobs.
 */
public interface JobConstants {

    /**
     * The logical steps a job reports its counters under.
     */
    interface EXECUTION_LOGICAL_STEP {
        String SHAREPOINT_BACKUP_SITE_METADATA = "SHAREPOINT_BACKUP_SITE_METADATA";
        String SHAREPOINT_BACKUP_LISTS_CONTENT = "SHAREPOINT_BACKUP_LISTS_CONTENT";
        String SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT = "SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT";
    }
}
