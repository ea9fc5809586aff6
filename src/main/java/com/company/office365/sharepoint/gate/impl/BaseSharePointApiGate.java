/*
 * Base for the SharePoint gates. It holds the injected property holder, the error handler and a
 * SharePointOnlineHelper, and the helper is only created when setSessionFactory runs.
 * setSessionFactory hands the session to the error handler and builds the helper from the
 * session's logger, so the handler must be set first and the helper is null until then. Subclasses
 * use processLogException for tolerated failures and readJsonValue or readJsonMap to parse
 * responses.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.gate.AbstractGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineHelper;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseSharePointApiGate extends AbstractGate<SharePointSessionFactory<?, ?>> implements ErrorHandlingProvider {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    protected SharePointOnlineHelper sharePointOnlineHelper;
    private ErrorHandler errorHandler;

    public final ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    protected void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void setSessionFactory(SharePointSessionFactory<?, ?> sessionFactory) {
        super.setSessionFactory(sessionFactory);
        errorHandler.setSessionFactory(sessionFactory);

        Logger logger = sessionFactory.getLogger();
        // The session logger fills all three logger slots, and the session's debug flag is passed
        // along.
        LoggerInfo loggerInfo = new LoggerInfo(logger, logger, logger, sessionFactory.isDebug());
        if (sessionFactory instanceof SharePointSessionFactory) {
            sessionFactory.addLoggerInfo(loggerInfo);
        }
        // Each call to setSessionFactory replaces any earlier helper with a new one.
        sharePointOnlineHelper = new SharePointOnlineHelper(loggerInfo);
    }

    /**
     * Logs the stack trace only in debug mode; the message goes out at warn level and the status
     * code at debug level on every call.
     */
    protected void processLogException(String url, String message, SharePointOnlineServiceException ex) {
        if (getSessionFactory().isDebug()) {
            getSessionFactory().error(ex.getMessage(), ex);
        }
        getSessionFactory().warn(String.format("%s. %s", message, ex.getMessage()));
        getSessionFactory().debug(String.format("HTTP  %s :: %d", url, ex.getStatusCode()));
    }

    /**
     * Returns null for null or empty content; parse errors are passed to throwError.
     */
    protected <T> T readJsonValue(String content, Class<T> valueType) {
        T jsonValue = null;
        if (StringUtils.notEmpty(content)) {
            try {
                jsonValue = ApplicationContextProvider.getObjectMapper().readValue(content, valueType);
            } catch (JsonProcessingException e) {
                throwError(e);
            }
        }
        return jsonValue;
    }

    protected Map<?, ?> readJsonMap(String content) {
        return readJsonValue(content, Map.class);
    }

}
