package com.company.office365.sharepoint.handler.backup;

import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.row.Row;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Backup handler for entity which can be incremental and located in the SharePoint
 * @param <T> - data type to backup
 * @param <R> - row which associated with item type
 */
public abstract class AbstractSharePointIncrementalListBackupHandler<T, R extends Row>
        extends AbstractIncrementalListBackupHandler<T, R, SharePointSessionFactory<?, ?>> {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    /**
     * The narrower parameter type makes injection pick a SharePointErrorHandlerImpl bean.
     */
    @Autowired
    protected void setErrorHandler(SharePointErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    @Override
    protected long getTimeout() {
        // Queue timeout read from the SharePoint properties and interpreted in milliseconds by
        // getTimeUnit.
        return sharePointPropertyHolder.getBlockingQueueTimeout();
    }

    @Override
    protected TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }


    /**
     * Value is taken unchanged from the SharePoint properties.
     */
    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return sharePointPropertyHolder.getBeforeItemProcessNewThreadStartSleepTimeout();
    }

}
