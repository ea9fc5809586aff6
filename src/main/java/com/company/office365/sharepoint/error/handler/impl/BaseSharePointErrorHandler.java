package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.RepetitionType;
import com.company.core.util.RestUtil;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.util.ThrowableUtils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An error handler for the SharePoint API
 */
public class BaseSharePointErrorHandler extends ApplicationContextProvider implements ErrorHandler {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    /**
     * Instance of SessionFactory
     */
    private SessionFactory<?, ?> sessionFactory;

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void logIgnorableException(Throwable throwable) {
        // Delegates to the interface default unchanged.
        ErrorHandler.super.logIgnorableException(throwable);
    }

    /**
     * Handles failed action repetition
     *
     * @param actionLogic if action logic execution has failed, the exception will be checked and depending on the check result, this action logic will be executed again or not
     * @param checkRepeatingActionLogic the logic that is used to analyze an occurred exception. If this logic is not passed, then the exception will be analyzed using this method
     * @param stopRepeatingActionLogic the logic that is used to stop repeating action execution. If true, then action repetition will be stopped
     * @param <D> type of result of action logic execution
     * @return action logic result
     */
    public <D> D handleFailedActionRepetition(Supplier<D> actionLogic, BiFunction<Throwable, Integer, RepetitionType> checkRepeatingActionLogic, Supplier<Boolean> stopRepeatingActionLogic) {
        // Stays null when an ignorable error ends the loop, so callers then receive null.
        D result = null;
        boolean isActionLogicRepetitionAllowed = true;
        // Created on the first repeatable failure and kept for the whole call, so limits count
        // across all attempts.
        AttemptCounter attemptCounter = null;
        int attemptNumber = 1;
        while (isActionLogicRepetitionAllowed) {
            try {
                result = actionLogic.get();
                // If no error occurred, stop processing
                break;
            } catch (Throwable e) {
                // Defaults to stop; every failure has to earn its repetition again below.
                isActionLogicRepetitionAllowed = false;

                // Check if it can be ignored
                if (isIgnorableError(e)) {
                    // Ignorable errors are logged and end the loop without being passed to
                    // throwError.
                    SharePointUtils.logIgnorableError(getSessionFactory().getLogger(), e);
                } else {

                    // Checked before any repetition logic, so a forbidden error goes to throwError
                    // with no sleep or retry decision.
                    if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(e)) {
                        // If we do not have a permission for this operation, then there is no sense to repeat it
                        throwError(e);
                    }

                    // Check if it can be repeated
                    if (!isSessionFactoryAborted() && (Objects.isNull(stopRepeatingActionLogic) || !stopRepeatingActionLogic.get())) {
                        if (Objects.isNull(attemptCounter)) {
                            attemptCounter = initAttemptCounter();
                        }
                        // Decide whether and how to repeat the action
                        final RepetitionType repeatType;
                        // A caller-supplied check replaces both classification and the counter
                        // limit: any type other than DO_NOT_REPEAT repeats, with no cap from this
                        // class. Preparation and counting still use that type.
                        if (Objects.nonNull(checkRepeatingActionLogic)) {
                            repeatType = checkRepeatingActionLogic.apply(e, attemptNumber);
                            isActionLogicRepetitionAllowed = (repeatType != RepetitionType.DO_NOT_REPEAT);
                        } else {
                            repeatType = getFailedActionRepetitionType(e, attemptNumber);
                            isActionLogicRepetitionAllowed = needFailedActionRepetition(repeatType, attemptCounter);
                        }
                        if (isActionLogicRepetitionAllowed) {
                            getSessionFactory().error(e);
                            getSessionFactory().info("The exception\n{}\nwith message \"{}\" allows to repeat the action with repeat type = \"{}\"", e, ThrowableUtils.getReason(e).getLocalizedMessage(), repeatType);
                            // Order matters: preparation (sleep or token refresh) reads the
                            // counter before it is incremented for this repetition.
                            prepareToRepeatAction(repeatType, attemptNumber, attemptCounter);
                            getSessionFactory().info("Repeat the action, attempt N {}...", attemptNumber);
                            incrementAttemptCounter(repeatType, attemptCounter);
                        }
                    }

                    // Abort only if the repetition is not allowed
                    if (!isActionLogicRepetitionAllowed) {
                        getSessionFactory().info("Exceptional message: {} at item: {}", e.getMessage(), attemptNumber);
                        // A missing-column error also adds a session warning before the error is
                        // passed on.
                        if (SharePointUtils.isColumnDoesNotExistException(e)) {
                            getSessionFactory().addWarning(NotificationService.ID.error328);
                        }
                        throwError(e);
                    }
                }
                // Counts every failure; this number drives the backoff and is what
                // checkRepeatingActionLogic receives.
                attemptNumber++;
            }
        }
        return result;
    }

    /**
     * Get a type of repetition, which depends on obtained exception, such as: "endless repetition", "repetition that is limited", "refresh authorization token", "do not repeat"
     * @param e an exception
     * @param attemptNumber real number of repetition
     * @return a type of repetition
     */
    protected RepetitionType getFailedActionRepetitionType(Throwable e, int attemptNumber) {
        // Endless repetition takes precedence when an error matches both checks.
        return isEndlesslyRepeatingActionError(e) ? RepetitionType.REPEAT_ENDLESSLY : isSpecificTimesRepeatingActionError(e) ? RepetitionType.REPEAT_SPECIFIC_TIMES : RepetitionType.DO_NOT_REPEAT;
    }

    /**
     * Initialize an attempt counter
     * @return instance of {@link AttemptCounter}
     */
    protected AttemptCounter initAttemptCounter() {
        return new AttemptCounter();
    }

    /**
     * Check whether it is necessary to repeat the failed action
     * @param repetitionType a type of repetition, which depends on obtained exception, such as: "endless repetition", "repetition that is limited", "refresh authorization token", "do not repeat"
     * @param attemptCounter an attempt counter
     * @return true or false: if true, repeat the failed action, otherwise do not
     */
    protected boolean needFailedActionRepetition(RepetitionType repetitionType, AttemptCounter attemptCounter) {
        // Repetition of action is necessary either endless, or limited
        return repetitionType == RepetitionType.REPEAT_ENDLESSLY || ((repetitionType == RepetitionType.REPEAT_SPECIFIC_TIMES) && (attemptCounter.getRequestAttemptRepetitionNumber() <= 20));
    }

    /**
     * Prepare to repeat a failed action
     * @param repetitionType a type of repetition, which depends on obtained exception, such as: "endless repetition", "repetition that is limited", "refresh authorization token", "do not repeat"
     * @param attemptNumber real number of repetition
     * @param attemptCounter an attempt counter
     */
    protected void prepareToRepeatAction(RepetitionType repetitionType, int attemptNumber, AttemptCounter attemptCounter) {
        // Backoff grows with the overall attempt number, not with the per-type counter.
        sleepBeforeActionRepeat(attemptNumber);
    }

    /**
     * Add the current attempt number to attempt counter
     * @param repetitionType a type of repetition, which depends on obtained exception, such as: "endless repetition", "repetition that is limited", "refresh authorization token", "do not repeat"
     * @param attemptCounter an attempt counter
     */
    protected void incrementAttemptCounter(RepetitionType repetitionType, AttemptCounter attemptCounter) {
        // The counter starts at 1 and is checked before this increment, so REPEAT_SPECIFIC_TIMES
        // allows 20 repetitions; REPEAT_ENDLESSLY never reads it.
        attemptCounter.incRequestAttemptRepetitionNumber();
    }

    /**
     * Check whether it is an ignorable error
     * @param e an exception
     * @return true or false
     */
    protected boolean isIgnorableError(Throwable e) {
        // To be redefined in child class
        return false;
    }

    /**
     * Check whether it is a repeating endless action error
     * @param e an exception
     * @return true or false
     */
    protected boolean isEndlesslyRepeatingActionError(Throwable e) {
        // To be redefined in child class
        return false;
    }

    /**
     * Check whether it is a repeating specific times action error
     * @param e an exception
     * @return true or false
     */
    protected boolean isSpecificTimesRepeatingActionError(Throwable e) {
        // To be redefined in child class
        return isTransientTransportError(e);
    }

    /**
     * Check whether it is a transient/transport error (e.g. socket reset/broken pipe/SSL handshake issues)
     * to be able to retry requests when appropriate.
     * @param e an exception
     * @return true if the error or any of its causes seem to be transport related
     */
    protected static boolean isTransientTransportError(Throwable e) {
        // Walks the whole cause chain, so a transport error wrapped in other exceptions still
        // counts.
        Throwable t = e;
        while (t != null) {
            if (t instanceof SocketException) {
                return true;
            }
            // SocketTimeoutException is not a SocketException subclass, hence its own check.
            if (t instanceof SocketTimeoutException) {
                return true;
            }
            if (t instanceof SSLException) {
                return true;
            }
            t = t.getCause();
        }
        // Falls back to message text when no transport exception type appears in the chain;
        // lowercasing makes the match case-insensitive.
        try {
            String msg = ThrowableUtils.getReason(e).getLocalizedMessage();
            if (msg == null) {
                return false;
            }
            String m = msg.toLowerCase();
            return m.contains("connection reset")
                    || m.contains("broken pipe")
                    || m.contains("connection aborted")
                    || m.contains("reset by peer");
        } catch (Throwable ignore) {
            // A failure while reading the message counts as non-transient.
            return false;
        }
    }

    /**
     * Sleep before next attempt
     * @param attemptNumber real number of repetition
     */
    protected void sleepBeforeActionRepeat(int attemptNumber) {
        // 500 ms is the base delay; the delay for each attempt number is computed by RestUtil.
        sleep(RestUtil.getTimeoutByAttempt(500L, attemptNumber), TimeUnit.MILLISECONDS);
    }

    /**
     * Counts the repetition attempts of a failed action
     */
    protected static class AttemptCounter {

        /**
         * Number of repetition attempts
         */
        private int requestAttemptRepetitionNumber = 1;

        public AttemptCounter() {
        }

        public int getRequestAttemptRepetitionNumber() {
            return requestAttemptRepetitionNumber;
        }

        public void incRequestAttemptRepetitionNumber() {
            this.requestAttemptRepetitionNumber++;
        }
    }

}
