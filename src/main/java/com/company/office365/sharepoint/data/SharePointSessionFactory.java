/*
 * Session state for SharePoint jobs, extending the OneDrive session factory with progress counters
 * for sites, lists, list items and item attachments, plus a set of extra loggers. The three
 * list-related counters share the lists-content step, and getStepInfos folds them and the
 * inherited drive, folder and file counters into one entry per step, so callers see three step
 * entries. LoggerInfo objects registered through addLoggerInfo get any missing logger filled in
 * when setLogger is later called with a non-null logger.
 */
package com.company.office365.sharepoint.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Application session factory for "SharePoint" applications.
 * Store the helpful information for processing the "SharePoint" application jobs, as a session factory.
 */
public class SharePointSessionFactory<D extends SharePointDaoFactory, G extends SharePointGateFactory> extends OneDriveSessionFactory<D, G> {
    /**
     * Detailed information about sites
     */
    private final DetailedInfo detailedSites = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_SITE_METADATA);

    /**
     * Detailed information about lists
     */
    private final DetailedInfo detailedLists = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);

    /**
     * Detailed information about list items
     */
    private final DetailedInfo detailedListItems = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);

    /**
     * Detailed information about list item attachments
     */
    private final DetailedInfo detailedListItemAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);
    
    /**
     * All additional loggers
     */
    private final List<LoggerInfo> loggerInfos = new ArrayList<>();

    public SharePointSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourceDispatcher) {
        super(request, resourceDispatcher);
    }

    public DetailedInfo getDetailedSites() {
        return detailedSites;
    }

    public DetailedInfo getDetailedLists() {
        return detailedLists;
    }

    public DetailedInfo getDetailedListItems() {
        return detailedListItems;
    }

    public DetailedInfo getDetailedListItemAttachments() {
        return detailedListItemAttachments;
    }

    /**
     * Sites stay on their own. Lists, items and attachments merge into one lists-content entry,
     * and the inherited drive, folder and file infos merge into one document-libraries entry. The
     * result is a fixed-size list of three.
     */
    protected List<DetailedInfo> getStepInfos() {
        return Arrays.asList(
                detailedSites,
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT, new DetailedInfo[]{detailedLists, detailedListItems, detailedListItemAttachments}),
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT, new DetailedInfo[]{getDetailedDrives(), getDetailedFolders(), getDetailedFiles()})
        );
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> resources) {
        // The inherited details are written first, then the three list counters under their own
        // resource keys. Site details are not added by this method.
        super.fillBackupDetails(resources);
        fillBackupDetails(resources, "cnt_sp_lst", detailedLists);
        fillBackupDetails(resources, "cnt_sp_lst_item", detailedListItems);
        fillBackupDetails(resources, "cnt_sp_lst_item_att", detailedListItemAttachments);
    }
    
    /**
     * Add a new additional logger
     * @param loggerInfo object holds the additional logging flow info
     */
    public void addLoggerInfo(LoggerInfo loggerInfo) {
        // Loggers are filled in only by setLogger, so an info added after setLogger was called has
        // no session logger until setLogger runs again.
        this.loggerInfos.add(loggerInfo);
    }
    
    @Override
    public void setLogger(Logger logger) {
        super.setLogger(logger);
        // A null logger still reaches the parent but leaves every registered info unchanged.
        if (Objects.nonNull(logger)) {
            loggerInfos.forEach(loggerInfo -> {
                // Each of the three slots is filled on its own and only when empty, so a logger
                // already set on an info is kept.
                if (Objects.isNull(loggerInfo.getLogger())) {
                    loggerInfo.setLogger(logger);
                }
                if (Objects.isNull(loggerInfo.getDumpLogger())) {
                    loggerInfo.setDumpLogger(logger);
                }
                if (Objects.isNull(loggerInfo.getExceptionLogger())) {
                    loggerInfo.setExceptionLogger(logger);
                }
            });
        }
    }
}
