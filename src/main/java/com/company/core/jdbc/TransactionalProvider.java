package com.company.core.jdbc;

import com.company.core.data.SessionFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Runs a piece of work as one unit on the calling thread. What the DAOs keep for the unit (the
 * temporary last savepoint of an incremental comparison) is registered with it and released when
 * the work ends, whether it ends well or not, so that a reused thread starts the next unit clean.
 * Rows are written as they come, so the other threads of the job see them at once.
 */
public final class TransactionalProvider {

    private static final ThreadLocal<Deque<List<Runnable>>> UNITS = ThreadLocal.withInitial(ArrayDeque::new);

    private TransactionalProvider() {
    }

    public static void wrap(Runnable work, SessionFactory<?, ?> sessionFactory) {
        Deque<List<Runnable>> units = UNITS.get();
        List<Runnable> finishActions = new ArrayList<>();
        units.push(finishActions);
        try {
            work.run();
        } finally {
            units.pop();
            for (int i = finishActions.size() - 1; i >= 0; i--) {
                try {
                    finishActions.get(i).run();
                } catch (RuntimeException e) {
                    // A failed release must not hide the outcome of the work itself.
                    sessionFactory.warn("Cannot release the state of a finished unit of work: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Has the innermost unit running on this thread run the action when it ends. Returns false,
     * and does nothing, when no unit runs on this thread.
     */
    public static boolean onFinish(Runnable action) {
        List<Runnable> finishActions = UNITS.get().peek();
        if (finishActions == null) {
            return false;
        }
        finishActions.add(action);
        return true;
    }
}
