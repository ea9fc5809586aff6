package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.RepetitionType;

/**
 * An error handler for the SharePoint API, which has an access token
 */
public class BaseSharePointAuthorizationTokenHolderErrorHandler extends BaseSharePointErrorHandler implements ErrorHandler {

    @Override
    protected RepetitionType getFailedActionRepetitionType(Throwable e, int attemptNumber) {
        // Token errors are checked first, so an error that is also retryable leads to a token
        // refresh rather than a plain retry.
        return isInvalidAuthenticationTokenError(e) ? RepetitionType.REFRESH_AUTHENTICATION_TOKEN : super.getFailedActionRepetitionType(e, attemptNumber);
    }

    @Override
    protected AttemptCounter initAttemptCounter() {
        // The extended counter is required: the overrides below cast the counter to it for
        // token-refresh repetitions.
        return new ExtendedAttemptCounter();
    }

    @Override
    protected boolean needFailedActionRepetition(RepetitionType repetitionType, AttemptCounter attemptCounter) {
        final boolean result;
        if (repetitionType == RepetitionType.REFRESH_AUTHENTICATION_TOKEN) {
            // The refresh count starts at 1, is checked before incrementing and is kept apart from
            // ordinary retries, allowing at most 20 refreshes per call.
            result = ((ExtendedAttemptCounter) attemptCounter).getAuthenticationTokenRefreshNumber() <= 20;
        } else {
            result = super.needFailedActionRepetition(repetitionType, attemptCounter);
        }
        return result;
    }

    @Override
    protected void prepareToRepeatAction(RepetitionType repetitionType, int attemptNumber, AttemptCounter attemptCounter) {
        if (repetitionType == RepetitionType.REFRESH_AUTHENTICATION_TOKEN) {
            int authenticationTokenRefreshNumber = ((ExtendedAttemptCounter) attemptCounter).getAuthenticationTokenRefreshNumber();
            // The first refresh happens without delay; later ones back off by refresh count minus
            // one, e.g. the third refresh sleeps as for attempt 2.
            if (authenticationTokenRefreshNumber > 1) {
                sleepBeforeActionRepeat(authenticationTokenRefreshNumber - 1);
            }
            renewAuthorizationToken();
        } else {
            super.prepareToRepeatAction(repetitionType, attemptNumber, attemptCounter);
        }
    }

    @Override
    protected void incrementAttemptCounter(RepetitionType repetitionType, AttemptCounter attemptCounter) {
        if (repetitionType == RepetitionType.REFRESH_AUTHENTICATION_TOKEN) {
            ((ExtendedAttemptCounter) attemptCounter).incAuthenticationTokenRefreshNumber();
        } else {
            super.incrementAttemptCounter(repetitionType, attemptCounter);
        }
    }

    /**
     * Check whether it is an invalid authentication token error
     * @param e an exception
     * @return true or false
     */
    protected boolean isInvalidAuthenticationTokenError(Throwable e) {
        // Without an override no error is treated as a token error.
        return false;
    }

    /**
     * Renew the authorization token and log the progress
     */
    private void renewAuthorizationToken() {
        getSessionFactory().info("Authorization token refreshing...");
        refreshAuthorizationToken();
        getSessionFactory().info("Authorization token has been refreshed");
    }

    /**
     * Empty here; subclasses supply the actual renewal.
     */
    protected void refreshAuthorizationToken() {
    }

    /**
     * This class extends the other class and allows to store number of times that the authorization token was refreshed during the specific request
     */
    protected static class ExtendedAttemptCounter extends AttemptCounter {

        /**
         * Number of access token refreshes
         */
        private int authenticationTokenRefreshNumber = 1;

        public ExtendedAttemptCounter() {
        }

        public int getAuthenticationTokenRefreshNumber() {
            return authenticationTokenRefreshNumber;
        }

        public void incAuthenticationTokenRefreshNumber() {
            this.authenticationTokenRefreshNumber++;
        }
    }

}
