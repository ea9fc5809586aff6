/*
 * Adds two things to the base handler: an optional error handler, and concurrent processing of a
 * collection of items. The error handler is given the session factory when the handler is
 * initialised. processingDataConcurrently puts all items in one shared queue and starts worker
 * threads that take items from it until the queue stays empty or some worker fails. The caller
 * then waits for every worker and raises the first recorded failure. Subclasses tune the thread
 * count, the wait for the next item, the pause between thread starts and the parallel threshold by
 * overriding the protected getters.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.util.SessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A handler with an error handler that can process a collection of items on several threads.
 */
public abstract class AbstractExtendedHandler<T, S extends SessionFactory<?, ?>> extends AbstractHandler<T, S> {

    private ErrorHandler errorHandler;

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    protected void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void init(S sessionFactory) {
        super.init(sessionFactory);
        if (errorHandler != null) {
            // An error handler set after init never receives the session factory, so it has to be
            // set before init runs.
            errorHandler.setSessionFactory(sessionFactory);
        }
    }

    /**
     * How many threads process the items at most; 1 processes them on the calling thread.
     */
    protected int getMaxThreadCount() {
        return 1;
    }

    protected int getMinItemCountToBeParalleled() {
        return 2;
    }

    /**
     * How long a processing thread waits for the next item before it ends.
     */
    protected long getTimeout() {
        // A zero wait is enough because the whole queue is filled before any thread starts, so an
        // empty poll means no work is left.
        return 0;
    }

    protected TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return 0;
    }

    protected boolean canBeParalleled(Collection<?> items) {
        // The item threshold is never below 2, so a minimum of 1 still needs two items.
        return getMaxThreadCount() > 1 && items.size() >= Math.max(getMinItemCountToBeParalleled(), 2);
    }

    protected String getItemClassSimpleName(Object item) {
        return item.getClass().getSimpleName();
    }

    protected <E> void processingDataConcurrently(Collection<E> items, Consumer<E> action) {
        // The recipient is null here, and the action ignores it.
        processingDataConcurrently(items, null, (item, recipient) -> action.accept(item));
    }

    /**
     * Processes the items on up to {@link #getMaxThreadCount()} threads of this job, each taking the
     * next item from a common queue. Waits for all of them; the first failure is raised afterwards.
     */
    protected <E, R> void processingDataConcurrently(Collection<E> items, R recipient, BiConsumer<E, R> action) {
        // If the collection is empty, the single worker polls null at once and ends.
        BlockingQueue<E> queue = new LinkedBlockingQueue<>(items);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The caller's session is captured here and set on each worker thread, so the actions run
        // with the same session as the caller.
        SessionFactory<?, ?> session = SessionUtil.getSession();
        List<Thread> threads = new ArrayList<>();
        // For example, 4 allowed threads and 3 items give 3 threads, and 0 items give 1.
        int threadCount = Math.max(1, Math.min(getMaxThreadCount(), items.size()));
        for (int i = 0; i < threadCount; i++) {
            // Each thread after the first starts after this pause.
            if (i > 0 && getBeforeItemProcessNewThreadStartSleepTimeout() > 0) {
                sleep(getBeforeItemProcessNewThreadStartSleepTimeout(), TimeUnit.MILLISECONDS);
            }
            Thread thread = new Thread(() -> {
                SessionUtil.setSession(session);
                try {
                    // The loop ends on a null poll or once any worker has recorded a failure.
                    // Items left in the queue are then skipped.
                    for (E item = queue.poll(getTimeout(), getTimeUnit()); item != null && failure.get() == null;
                         item = queue.poll(getTimeout(), getTimeUnit())) {
                        getSessionFactory().debug("Processing \"{}\"-item on thread \"{}\"", getItemClassSimpleName(item),
                                Thread.currentThread().getName());
                        action.accept(item, recipient);
                    }
                } catch (Throwable t) {
                    // Only the first failure is kept; later ones are dropped.
                    failure.compareAndSet(null, t);
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before raising. Threads not yet joined keep running.
                Thread.currentThread().interrupt();
                throwError(e);
            }
        }
        if (failure.get() != null) {
            throwError(failure.get());
        }
    }
}
