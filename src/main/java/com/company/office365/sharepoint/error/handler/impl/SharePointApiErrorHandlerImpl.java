/*
 * Specialises the token-aware SharePoint error handler. It decides which failures are retried a
 * limited number of times and which call for a token refresh, and it requests that refresh through
 * the session's SharePoint gate.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.util.SharePointUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * An error handler for the SharePoint API
 */
@Component
@Scope("prototype")
public class SharePointApiErrorHandlerImpl extends BaseSharePointAuthorizationTokenHolderErrorHandler implements ErrorHandler {

    public boolean isIgnorableException(Throwable throwable, String ignorableErrorMessage) {
        return SharePointUtils.isSharePointOnlineServiceExceptionMessage(throwable, ignorableErrorMessage);
    }

    @Override
    protected boolean isSpecificTimesRepeatingActionError(Throwable e) {
        // Replaces the base check rather than extending it, so the base class's generic transport
        // test is not applied here. Conflict responses are retried as well.
        return SharePointUtils.sslExceptionConnectionResetErrorHasOccurred(e) ||
                SharePointUtils.isSharePointApiConnectionTimedOutError(e) ||
                SharePointUtils.socketExceptionConnectionResetErrorHasOccurred(e) ||
                SharePointUtils.unknownHostExceptionHasOccurred(e) ||
                SharePointUtils.isNoRouteToHostException(e) ||
                SharePointUtils.isSocketTimeoutException(e) ||
                SharePointUtils.isSharePointOnlineServiceExceptionConflictStatusCode(e);
    }

    @Override
    protected boolean isInvalidAuthenticationTokenError(Throwable e) {
        // Either match makes the parent choose the token-refresh repetition, which it tests before
        // the limited-retry check.
        return SharePointUtils.isSharePointApiSecurityValidationForThisPageHasTimedOutError(e) ||
                SharePointUtils.isSharePointOnlineServiceExceptionUnauthorized(e);
    }

    @Override
    protected void refreshAuthorizationToken() {
        // Only sets a flag on the gate; no token is fetched inside this call.
        SharePointUtils.getSharePointApiGate(getSessionFactory()).setNeedToRefreshAccessToken();
    }

}
