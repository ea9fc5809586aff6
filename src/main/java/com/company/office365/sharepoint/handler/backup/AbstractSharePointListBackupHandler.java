package com.company.office365.sharepoint.handler.backup;

import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.row.Row;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Backup handler for entity which can't be incremental, but located in the SharePoint
 * @param <T> - data type to backup
 * @param <R> - row which associated with item type
 */
public abstract class AbstractSharePointListBackupHandler<T, R extends Row>
        extends AbstractListBackupHandler<T, R, SharePointSessionFactory<?, ?>> {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    /**
     * The general ErrorHandler parameter type needs the qualifier to pick the SharePoint error
     * handler bean by name.
     */
    @Autowired
    @Qualifier("sharePointErrorHandlerImpl")
    @Override
    protected void setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    @Override
    protected long getTimeout() {
        // Queue timeout from the SharePoint properties, interpreted in milliseconds by
        // getTimeUnit.
        return sharePointPropertyHolder.getBlockingQueueTimeout();
    }

    @Override
    protected TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return sharePointPropertyHolder.getBeforeItemProcessNewThreadStartSleepTimeout();
    }

}
