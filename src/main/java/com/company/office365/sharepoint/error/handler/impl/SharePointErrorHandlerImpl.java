/*
 * Sorts failures from Microsoft Graph calls so that the base handler can ignore them, retry them
 * or refresh the token. isIgnorableError ignores a Graph service error only when two things hold:
 * the exception message names an HTTP method in the ignorable map, and that method's code list
 * holds the service error code. isEndlesslyRepeatingActionError retries throttling without limit.
 * isSpecificTimesRepeatingActionError covers a set of transient failures that are retried only a
 * limited number of times. When the token is invalid, refreshAuthorizationToken asks the session
 * factory's OAuth2 gate for a new client-credentials token. The bean is prototype-scoped, so each
 * lookup from the Spring context gets its own instance.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.data.GrantType;
import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The implementation of the service error handler for different microsoft graph exceptions.
 */
@Component
@Scope("prototype")
public class SharePointErrorHandlerImpl extends BaseSharePointAuthorizationTokenHolderErrorHandler implements ErrorHandler {
    /**
     * The trailing space is added at match time, so only "GET " followed by the rest of the
     * message counts and not a longer word that starts with GET.
     */
    private static final String GET_METHOD = "GET";
    /**
     * Service error codes that are ignored when they come back from a GET request, compared
     * without regard to case.
     */
    private static final String[] IGNORABLE_GRAPH_SERVICE_GET_METHOD_EXCEPTION_ERROR_CODES = new String[]{
            "accessDenied"
    };
    /**
     * Maps an HTTP method name to its ignorable codes; a singleton map, so GET is the only method
     * checked.
     */
    private static final Map<String, String[]> ignorableErrorCodes = Collections.singletonMap(
            GET_METHOD,
            IGNORABLE_GRAPH_SERVICE_GET_METHOD_EXCEPTION_ERROR_CODES
    );
    /**
     * Client exception messages that count as transient; they must equal the whole message,
     * ignoring case, and not merely appear inside it.
     */
    private static final String[] REPEATABLE_ACTION_CLIENT_EXCEPTION_ERROR_MESSAGES = new String[]{
            "Error during http request"
    };

    /**
     * Detects whether the given throwable carries the given ignorable service error code.
     *
     * @param throwable the given throwable.
     * @param ignorableErrorCode the service error code to look for.
     * @return {@code true} if the exception is ignorable, {@code false} otherwise.
     */
    public boolean isIgnorableException(Throwable throwable, String ignorableErrorCode) {
        // Unlike isIgnorableError, this checks only the given code and ignores which HTTP method
        // failed.
        return SharePointUtils.isGraphServiceExceptionServiceErrorCode(throwable, ignorableErrorCode);
    }

    @Override
    protected boolean isIgnorableError(Throwable throwable) {
        boolean result = false;
        // A throwable with no Graph service error code is never ignorable, and the method then
        // returns false.
        String serviceErrorCode = SharePointUtils.getGraphServiceExceptionServiceErrorCode(throwable);
        if (Objects.nonNull(serviceErrorCode)) {
            GraphServiceException graphServiceException = SharePointUtils.getGraphServiceException(throwable);
            // Null when the message names no listed method, and then the result stays false.
            String[] ignorableErrorCodes = getIgnorableErrorCodes(graphServiceException);
            if (Objects.nonNull(ignorableErrorCodes)) {
                // For example, a GET failing with service code "AccessDenied" matches
                // "accessDenied" and is ignored, while the same code from a POST is not.
                result = Arrays.stream(ignorableErrorCodes).anyMatch(e -> e.equalsIgnoreCase(serviceErrorCode));
            }
        }
        return result;
    }

    private String[] getIgnorableErrorCodes(GraphServiceException graphServiceException) {
        String message = graphServiceException.getMessage();
        // Picks the first map key whose name followed by a space appears in the message, or null
        // if none does.
        String methodName = ignorableErrorCodes.keySet().stream().filter(method -> message.contains((method + " "))).findFirst().orElse(null);
        return Objects.nonNull(methodName) ? ignorableErrorCodes.get(methodName) : null;
    }

    @Override
    protected boolean isEndlesslyRepeatingActionError(Throwable throwable) {
        // Only a THROTTLING code leads to retries without a limit.
        return Objects.equals(ExceptionCode.THROTTLING, CommonException.cast(throwable).getCode());
    }

    @Override
    protected boolean isSpecificTimesRepeatingActionError(Throwable throwable) {
        // Checks run from cheapest to most specific, and each later check runs only while no
        // earlier one has matched.
        boolean result = SharePointUtils.socketExceptionConnectionResetErrorHasOccurred(throwable);
        if (!result) {
            ClientException clientException = SharePointUtils.getClientException(throwable);
            if (Objects.nonNull(clientException)) {
                String message = clientException.getMessage();
                result = Arrays.stream(REPEATABLE_ACTION_CLIENT_EXCEPTION_ERROR_MESSAGES).anyMatch(e -> e.equalsIgnoreCase(message));
            }
            if (!result) {
                GraphServiceException ex = SharePointUtils.getGraphServiceException(throwable);
                // Only HTTP 400 and 502 responses are checked for the service code "UnknownError";
                // other status codes fall through to the fatal general-exception check.
                if (Objects.nonNull(ex) && (ex.getResponseCode() == 400 || ex.getResponseCode() == 502)) {
                    // A missing service error is replaced by a fresh Error, so getCode can be
                    // called without a null check on the service error.
                    result = Objects.equals(((com.company.office365.outlook.gate.model.item.Error) CommonUtils.valueOrDefault(ex.getServiceError(),
                            com.company.office365.outlook.gate.model.item.Error::new)).getCode(), "UnknownError");
                }
            }
            if (!result) {
                result = SharePointUtils.graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(throwable);
            }
        }
        return result;
    }

    @Override
    protected boolean isInvalidAuthenticationTokenError(Throwable throwable) {
        return SharePointUtils.isMsGraphInvalidAuthenticationTokenError(throwable);
    }

    @Override
    protected void refreshAuthorizationToken() {
        // Passes true and the client-credentials grant type to the session factory's OAuth2 gate
        // so that a new token is obtained.
        getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(true, null, GrantType.CLIENT_CREDENTIALS);
    }
}
