package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Sleeping and waiting helpers. An interruption (an aborted job) keeps the thread's interrupt flag
 * and ends the wait with a CommonException.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
    }

    /**
     * Waits until the future is done. A failure of its task is rethrown as a CommonException built
     * from the task's own exception.
     */
    public static void waitCompleteFuture(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        } catch (ExecutionException e) {
            throw CommonException.build(e.getCause() != null ? e.getCause() : e);
        }
    }
}
