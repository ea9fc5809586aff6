/*
 * Checks how ErrorHandlingProvider.handleError repeats a failing supplier under each repetition
 * type. provider wraps a BaseSharePointErrorHandler subclass whose error tests ignore the
 * exception and answer only from the chosen type, with the pause between attempts removed.
 * failingTimes builds a supplier that counts every call in the shared calls counter. The tests
 * read that counter to learn how many attempts the handler made.
 */
package com.company.core.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.error.handler.RepetitionType;
import com.company.office365.sharepoint.error.handler.impl.BaseSharePointErrorHandler;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The repetition of a failing call through the SharePoint error handler and the core provider.
 */
class FailedActionRepetitionTest {

    /**
     * Shared by every supplier that failingTimes builds within one test. The first test resets it
     * between its two runs, so the second supplier starts counting from zero.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /** Classifies every failure as the given type and doesn't pause between attempts. */
    private ErrorHandlingProvider provider(RepetitionType type) {
        BaseSharePointErrorHandler handler = new BaseSharePointErrorHandler() {
            @Override
            protected boolean isEndlesslyRepeatingActionError(Throwable e) {
                // At most one of the two overrides returns true; for DO_NOT_REPEAT both return
                // false.
                return type == RepetitionType.REPEAT_ENDLESSLY;
            }

            @Override
            protected boolean isSpecificTimesRepeatingActionError(Throwable e) {
                return type == RepetitionType.REPEAT_SPECIFIC_TIMES;
            }

            // Left empty so that 20 or 30 repeats run without delay.
            @Override
            protected void sleepBeforeActionRepeat(int attemptNumber) {
            }
        };
        // The handler gets a session built from the default request, with a status callback that
        // ignores every status.
        handler.setSessionFactory(new SessionFactory<>(PrimaryProtocol.Request.getDefaultInstance(), status -> { }));
        return new ErrorHandlingProvider() {
            @Override
            public ErrorHandler getErrorHandler() {
                return handler;
            }
        };
    }

    /**
     * Calls 1 through failures throw "failure n", and the next call returns "done". For example,
     * failingTimes(20) fails 20 times and then succeeds on call 21.
     */
    private Supplier<String> failingTimes(int failures) {
        return () -> {
            if (calls.incrementAndGet() <= failures) {
                throw new IllegalStateException("failure " + calls.get());
            }
            return "done";
        };
    }

    @Test
    void specificTimesRepeatsUpToTheLimitThenGivesUp() {
        assertEquals("done", provider(RepetitionType.REPEAT_SPECIFIC_TIMES).handleError(failingTimes(20)));
        calls.set(0);
        // With 21 failures, call 21 fails too and the handler gives up. Together with the line
        // above, this shows that 21 attempts are allowed: the first call plus 20 repeats.
        assertThrows(RuntimeException.class, () -> provider(RepetitionType.REPEAT_SPECIFIC_TIMES).handleError(failingTimes(21)));
        // Exactly 21 calls, so no 22nd attempt follows the last failure.
        assertEquals(21, calls.get());
    }

    @Test
    void endlessRepeatsPastTheLimit() {
        assertEquals("done", provider(RepetitionType.REPEAT_ENDLESSLY).handleError(failingTimes(30)));
        // 30 failures and then success means 31 calls, past the 21 attempts allowed for
        // specific-times errors.
        assertEquals(31, calls.get());
    }

    @Test
    void doNotRepeatFailsOnTheFirstError() {
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> provider(RepetitionType.DO_NOT_REPEAT).handleError(failingTimes(1)));
        assertEquals(1, calls.get());
        // The message matches the supplier's first failure, so the exception that surfaces is the
        // supplier's own.
        assertEquals("failure 1", error.getMessage());
    }
}
