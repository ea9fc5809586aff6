/*
 * Routes actions and errors through the ErrorHandler that getErrorHandler returns, so that method
 * must give a non-null handler before any default here is used. The shorter handleError forms pass
 * null for the repetition check and the stop condition, which leaves repetition to the handler.
 * The error-code form wraps the plain one and turns a matching failure into a logged null result.
 */
package com.company.core.error.handler;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Runs actions through the error handler that it provides.
 */
public interface ErrorHandlingProvider {

    ErrorHandler getErrorHandler();

    default <D> D handleError(Supplier<D> actionLogic) {
        return getErrorHandler().handleFailedActionRepetition(actionLogic, null, null);
    }

    default <D> D handleError(Supplier<D> actionLogic, BiFunction<Throwable, Integer, RepetitionType> checkRepeatingActionLogic) {
        return getErrorHandler().handleFailedActionRepetition(actionLogic, checkRepeatingActionLogic, null);
    }

    /**
     * Like {@link #handleError(Supplier)}, but a failure that carries the given error code is logged
     * and the result is null.
     */
    default Object handleError(Supplier<?> actionLogic, String ignorableErrorCode) {
        try {
            return handleError(actionLogic);
        } catch (RuntimeException e) {
            // Only a RuntimeException is checked. With the default isIgnorableException, which
            // answers false, nothing is ignored, so the failure is rethrown unchanged unless the
            // handler overrides it.
            if (getErrorHandler().isIgnorableException(e, ignorableErrorCode)) {
                getErrorHandler().logIgnorableException(e);
                return null;
            }
            throw e;
        }
    }

    default void throwError(Throwable throwable) {
        getErrorHandler().throwError(throwable);
    }

    default void throwError(String message) {
        getErrorHandler().throwError(message);
    }

    default void throwError(String message, Throwable throwable) {
        getErrorHandler().throwError(message, throwable);
    }
}
