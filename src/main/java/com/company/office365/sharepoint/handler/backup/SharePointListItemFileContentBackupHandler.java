/*
 * Drains the queue of list item attachments that the list backup fills while a site backup is
 * running, and stores each attachment through the attachment backup handler. The site backup
 * handler calls init, which also initialises the attachment handler with the same session, point
 * and queue. It then runs doHandle asynchronously. The loop keeps going while the site handler
 * reports that data processing is running, or while the queue still holds entries, so attachments
 * queued near the end are still stored.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemFileContentBackupHandler extends AbstractSharePointHandler<Void> {

    @Autowired
    private SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler;
    private SharePointSiteBackupHandler sharePointSiteBackupHandler;
    /**
     * This is the same queue instance the site backup handler owns and hands to the list backup
     * handler, which adds to it.
     */
    private BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue;

    public void init(
            SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            SharePointSiteBackupHandler sharePointSiteBackupHandler,
            BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue) {
        super.init(sessionFactory);
        this.sharePointSiteBackupHandler = sharePointSiteBackupHandler;
        this.attachmentDescriptionQueue = attachmentDescriptionQueue;
        // The attachment handler is initialised here, so init must run before doHandle.
        sharePointListItemAttachmentBackupHandler.init(
                sharePointSiteBackupHandler, sessionFactory, pointRow, attachmentDescriptionQueue
        );
    }

    @Override
    protected Void doHandle() {
        final TimeUnit timeUnit = getTimeUnit();
        final long timeout = getTimeout();
        // Both conditions are needed: without the running check the loop would stop on the first
        // empty poll, and without the emptiness check entries queued just before processing ends
        // would be lost.
        while (sharePointSiteBackupHandler.isDataProcessRunning() || !attachmentDescriptionQueue.isEmpty()) {
            SharePointListItemAttachmentDescription attachmentDescription = null;
            try {
                // With a positive timeout and a time unit, poll waits up to that long for an
                // entry. Otherwise poll returns at once, so the loop re-checks its condition
                // without pausing.
                attachmentDescription = (timeout > 0) && Objects.nonNull(timeUnit)
                        ? attachmentDescriptionQueue.poll(timeout, timeUnit)
                        : attachmentDescriptionQueue.poll();
            } catch (InterruptedException e) {
                // Interruption is passed to the handler's error path instead of being ignored, so
                // the wait is not silently cut short.
                throwError(e);
            }
            // A null result means the wait ran out with nothing queued; the loop simply checks
            // again whether processing is still running.
            if (Objects.nonNull(attachmentDescription)) {
                sharePointListItemAttachmentBackupHandler.storeListItemAttachment(
                        attachmentDescription.getListItemId(),
                        new SharePointListItemAttachmentDescriptor(
                                attachmentDescription.getName(),
                                attachmentDescription.getWebUrl(),
                                attachmentDescription.getContentUrl())
                );
            }
        }

        return null;
    }
}
