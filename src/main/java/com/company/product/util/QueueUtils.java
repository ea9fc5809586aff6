package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/**
 * Queue helpers.
 */
public final class QueueUtils {

    private static final long FULL_QUEUE_PAUSE_MILLIS = 10;

    private QueueUtils() {
    }

    /**
     * Adds the element, waiting while the queue is full, so the producer slows down to the pace of
     * the consumer instead of losing elements.
     */
    public static <T> void offer(T element, Queue<? super T> queue) {
        if (queue instanceof BlockingQueue) {
            try {
                ((BlockingQueue<? super T>) queue).put(element);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw CommonException.build(e);
            }
        } else {
            while (!queue.offer(element)) {
                ThreadUtils.sleep(FULL_QUEUE_PAUSE_MILLIS);
            }
        }
    }
}
