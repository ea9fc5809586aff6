package com.company.product.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Helpers that look through the cause chain of a throwable.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * The first throwable of the given type in the cause chain, starting from the throwable
     * itself, or null when there is none.
     */
    public static <T extends Throwable> T getTypifiedThrowable(Throwable throwable, Class<T> type) {
        for (Throwable t : getCauseChain(throwable)) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    /**
     * Every throwable of the given type in the cause chain, outermost first.
     */
    public static <T extends Throwable> List<T> getTypifiedThrowableList(Throwable throwable, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Throwable t : getCauseChain(throwable)) {
            if (type.isInstance(t)) {
                result.add(type.cast(t));
            }
        }
        return result;
    }

    /**
     * The innermost cause of the throwable, which is the throwable itself when it has no cause.
     */
    public static Throwable getReason(Throwable throwable) {
        List<Throwable> chain = getCauseChain(throwable);
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    /**
     * Runs the action and swallows any exception it throws, handing it to the error consumer when
     * one is given.
     */
    public static void silentlyContinue(Runnable action, Consumer<Throwable> errorConsumer) {
        try {
            action.run();
        } catch (Exception e) {
            if (Objects.nonNull(errorConsumer)) {
                errorConsumer.accept(e);
            }
        }
    }

    // The throwable and its causes, outermost first; a cause seen before ends the chain.
    private static List<Throwable> getCauseChain(Throwable throwable) {
        List<Throwable> chain = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = throwable; Objects.nonNull(t) && seen.add(t); t = t.getCause()) {
            chain.add(t);
        }
        return chain;
    }
}
