/*
 * Exposes SharePoint settings as typed getters, each reading one configuration key through
 * ApplicationContextProvider on every call. The class keeps no fields, so no value is cached here.
 * The long and int settings for waits, paralleling thresholds and validation attempts pass a local
 * default; the thread-count and template settings pass none; the name lists come back as string
 * arrays. Only the validation attempt count is adjusted after reading.
 */
package com.company.office365.sharepoint.properties;

import com.company.core.ApplicationContextProvider;

import org.springframework.stereotype.Component;

@Component
public class SharePointPropertyHolder {

    /**
     * Passes 500 as the fallback for this long setting; no unit conversion happens here, so the
     * raw number goes to the caller.
     */
    public long getSleepBeforeRequestAttemptTimeout() {
        final String PROPERTY_KEY = "sharepoint.sleep.before.request.attempt.timeout";
        final long PROPERTY_DEFAULT_VALUE = 500;

        return ApplicationContextProvider.getLongEnvironmentProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    /**
     * The four list-valued settings return whatever array getStringEnvironmentProperties produces
     * for their key. No splitting, trimming or null handling happens in this class.
     */
    public String[] getIgnorableListNames() {
        final String PROPERTY_KEY = "sharepoint.ignorable.list.names";

        return ApplicationContextProvider.getStringEnvironmentProperties(PROPERTY_KEY);
    }

    public String[] getSystemUserNames() {
        final String PROPERTY_KEY = "sharepoint.system.user.names";

        return ApplicationContextProvider.getStringEnvironmentProperties(PROPERTY_KEY);
    }

    public String[] getServiceListNames() {
        final String PROPERTY_KEY = "sharepoint.service.list.names";

        return ApplicationContextProvider.getStringEnvironmentProperties(PROPERTY_KEY);
    }

    public String[] getServiceListDisplayNames() {
        final String PROPERTY_KEY = "sharepoint.service.list.display.names";

        return ApplicationContextProvider.getStringEnvironmentProperties(PROPERTY_KEY);
    }

    /**
     * This setting and the next both fall back to 0 rather than to a positive wait, so an unset
     * key gives callers zero.
     */
    public long getBlockingQueueTimeout() {
        final String PROPERTY_KEY = "sharepoint.blocking.queue.timeout";
        final long PROPERTY_DEFAULT_VALUE = 0;

        return ApplicationContextProvider.getLongEnvironmentProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public long getBeforeItemProcessNewThreadStartSleepTimeout() {
        final String PROPERTY_KEY = "sharepoint.before.item.process.new.thread.start.sleep.timeout";
        final long PROPERTY_DEFAULT_VALUE = 0;

        return ApplicationContextProvider.getLongEnvironmentProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    /**
     * The eight thread-count getters pass no default, so a missing key is handled entirely by the
     * one-argument getIntProperty. Nothing here checks that the value is positive.
     */
    public int getSiteBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.site.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListItemBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.item.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListItemAttachmentBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.item.attachment.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListItemCommentBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.item.comment.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getSiteDriveBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.site.drive.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListContentTypeBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.content.type.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    public int getListColumnBackupMaxThreadCount() {
        final String PROPERTY_KEY = "sharepoint.list.column.backup.max.thread.count";

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY);
    }

    /**
     * Each of the eight paralleling thresholds falls back to 2 and is returned unchanged,
     * including any zero or negative configured value.
     */
    public int getMinSiteCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.site.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListItemCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.item.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListItemAttachmentCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.item.attachment.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListItemCommentCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.item.comment.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinSiteDriveCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.site.drive.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListContentTypeCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.content.type.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    public int getMinListColumnCountToBeParalleled() {
        final String PROPERTY_KEY = "sharepoint.min.list.column.count.to.be.paralleled";
        final int PROPERTY_DEFAULT_VALUE = 2; // items

        return ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE);
    }

    /**
     * Clamps the configured count to at least 1: a configured 0 or -5 yields 1, the default 3
     * passes through unchanged, and 5 stays 5.
     */
    public int getGateDataListValidationAttemptMaxNumber() {
        final String PROPERTY_KEY = "sharepoint.gate.data.list.validation.attempt.max.number";
        final int PROPERTY_DEFAULT_VALUE = 3;

        // at least one attempt
        return Math.max(ApplicationContextProvider.getIntProperty(PROPERTY_KEY, PROPERTY_DEFAULT_VALUE), 1);
    }

    /**
     * Both template settings are read as plain strings with no default, so whatever getProperty
     * returns for a missing key reaches the caller directly.
     */
    public String getDefaultDocumentLibraryListTemplate() {
        final String PROPERTY_KEY = "sharepoint.default.document.library.list.template";

        return ApplicationContextProvider.getProperty(PROPERTY_KEY);
    }

    public String getDefaultNotDocumentLibraryListTemplate() {
        final String PROPERTY_KEY = "sharepoint.default.not.document.library.list.template";

        return ApplicationContextProvider.getProperty(PROPERTY_KEY);
    }
}
