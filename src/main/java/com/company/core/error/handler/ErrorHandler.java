package com.company.core.error.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Runs an action, decides whether a failure is repeated, ignored or passed on, and reports through
 * the session factory of the job.
 */
public interface ErrorHandler {

    SessionFactory<?, ?> getSessionFactory();

    void setSessionFactory(SessionFactory<?, ?> sessionFactory);

    /**
     * Runs the action, repeating it after a failure as long as the failure allows.
     *
     * @param actionLogic               the action
     * @param checkRepeatingActionLogic decides the repetition from the failure and the attempt number;
     *                                  null leaves it to the handler
     * @param stopRepeatingActionLogic  stops repeating when it answers true; may be null
     */
    <D> D handleFailedActionRepetition(Supplier<D> actionLogic, BiFunction<Throwable, Integer, RepetitionType> checkRepeatingActionLogic,
                                       Supplier<Boolean> stopRepeatingActionLogic);

    /**
     * Whether the failure carries the given error code, so that the caller may ignore it.
     */
    default boolean isIgnorableException(Throwable throwable, String ignorableErrorCode) {
        return false;
    }

    default void logIgnorableException(Throwable throwable) {
        getSessionFactory().warn("The error is ignored: {}", String.valueOf(throwable.getMessage()));
    }

    default boolean isSessionFactoryAborted() {
        return Objects.nonNull(getSessionFactory()) && Thread.currentThread().isInterrupted();
    }

    default void throwError(Throwable throwable) {
        throw CommonException.cast(throwable);
    }

    default void throwError(String message) {
        throw CommonException.build(message);
    }

    default void throwError(String message, Throwable throwable) {
        throw CommonException.newBuilder().setMessage(message).setCause(throwable).build();
    }

    default void sleep(long timeout, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
