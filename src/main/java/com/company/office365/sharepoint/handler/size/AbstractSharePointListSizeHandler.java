/*
 * Sums the sizes of the items a list handler fetches, while subclasses supply the gate, the size
 * of each item and the thread limits. Each part of items handed to processItemPart is summed
 * either on several threads or in one stream, as canBeParalleled decides. The part total is then
 * added to the running Long result. The blocking queue timeout comes from the shared SharePoint
 * property holder and is read in milliseconds.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractListHandler;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.util.LongUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSharePointListSizeHandler<T> extends AbstractListHandler<Long, T, SharePointSessionFactory<?, ?>>{

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;


    /**
     * Injects the SharePoint error handler by qualifier, in place of whichever ErrorHandler bean
     * the parent would otherwise receive.
     */
    @Override
    @Autowired
    @Qualifier("sharePointErrorHandlerImpl")
    protected void setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    @Override
    protected long getTimeout() {
        // The property value is taken as milliseconds, matching getTimeUnit below.
        return sharePointPropertyHolder.getBlockingQueueTimeout();
    }

    @Override
    protected TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return sharePointPropertyHolder.getBeforeItemProcessNewThreadStartSleepTimeout();
    }
    /**
     * Returns the size of the specified item.
     *
     * @param item the item
     * @return the size of the specified item
     */
    protected abstract Long getItemSize(T item);


    @Override
    protected Long processItemPart(Long result, List<T> items) {
        getSessionFactory().isAborted();
        if (Objects.nonNull(items)) {
            // A null part leaves the running total unchanged; for example, a result of 100 and a
            // part whose items are sized 20 and 30 gives 150.
            result = result + (canBeParalleled(items) ? calculateSizeConcurrently(items) : calculateSizeSequentially(items));
        }
        return result;
    }

    private Long calculateSizeConcurrently(List<T> items) {
        // Atomic because getItemSize runs on several threads and every one of them adds into this
        // one counter; the recipient argument of the callback is not used.
        AtomicLong commonSize = new AtomicLong(0L);
        processingDataConcurrently(
            items,
            commonSize,
            (t, recipient) -> commonSize.getAndAdd(getItemSize(t))
        );
        return commonSize.get();
    }

    private Long calculateSizeSequentially(List<T> items) {
        // An empty part reduces to the 0L identity.
        return items.stream().map(item -> {
            getSessionFactory().isAborted();
            return getItemSize(item);
        }).reduce(0L, LongUtils::longSum);
    }



}
