/*
 * Sends authenticated SharePoint REST calls (GET, POST, HEAD, download, upload, DELETE) through
 * sharePointOnlineHelper and wraps each helper call in handleError. When the session's client
 * secret is empty, GET, POST and upload take a token from the OAuth2 gate for the base site URL.
 * Otherwise, and always for HEAD, download and delete, getCurrentAccessToken asks the access-token
 * gate for the site's domain. It forces a refresh when the session's SharePointApiGate has its
 * refresh flag set, and then clears that flag. Download, delete, and the secret-based POST and
 * upload also fetch a form digest from the X-Request-Digest gate. Most operations have an
 * unchecked "MaskedByRuntimeException" form and a form that declares
 * SharePointOnlineServiceException; GET and POST also have a "Masking" form that logs the failure
 * and returns an empty string.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.error.handler.RepetitionType;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.error.handler.impl.SharePointApiErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The refresh flag is read and cleared through the gate that SharePointUtils returns for the
 * session factory, which need not be this instance.
 */
public class BaseSharePointApiAuthorizationTokenHolderGate extends BaseSharePointApiGate implements ErrorHandlingProvider {

    /**
     * False by default, so tokens come from the access-token gate's cache until
     * setNeedToRefreshAccessToken is called; getCurrentAccessToken clears it after one forced
     * refresh.
     */
    private boolean needToRefreshAccessToken;

    /**
     * Puts the SharePoint API handler into the base field; this must happen before
     * setSessionFactory, because the base setSessionFactory calls errorHandler.setSessionFactory.
     */
    @Autowired
    public void setErrorHandler(SharePointApiErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    public boolean isNeedToRefreshAccessToken() {
        return needToRefreshAccessToken;
    }

    public void setNeedToRefreshAccessToken() {
        needToRefreshAccessToken = true;
    }

    public void clearNeedToRefreshAccessToken() {
        needToRefreshAccessToken = false;
    }

    /**
     * Builds the token request from the session username and password plus the domain extracted
     * from siteWebUrl; force=true makes the access-token gate log in again even if its cached
     * token has not expired.
     */
    private Pair<String, String> getAccessTokenBasedOnSiteWebUrl(String siteWebUrl, boolean force) {
        SessionFactory<?, ?> sessionFactory = getSessionFactory();
        return getSessionFactory().getGateFactory()
                .getSharePointApiAccessTokenGate()
                .getAccessToken(SessionUtil.getUsername(sessionFactory),
                        SessionUtil.getPassword(sessionFactory),
                        SharePointUtils.extractDomainFromSharePointSiteWebUrl(siteWebUrl),
                        force);
    }

    /**
     * The flag is read before the token call and cleared only after it returns, so if a forced
     * login throws, the flag stays set and the next call forces again. Example: flag true, so
     * getAccessToken(..., true) refreshes and the flag becomes false; later calls reuse the cached
     * token.
     */
    protected Pair<String, String> getCurrentAccessToken(String siteWebUrl) {
        boolean isSessionFactoryNeedToRefreshAccessToken = isSessionFactoryNeedToRefreshAccessToken();
        Pair<String, String> accessToken = getAccessTokenBasedOnSiteWebUrl(siteWebUrl, isSessionFactoryNeedToRefreshAccessToken);
        if (isSessionFactoryNeedToRefreshAccessToken) {
            getSessionFactorySharePointApiGate().clearNeedToRefreshAccessToken();
        }
        return accessToken;
    }

    private boolean isSessionFactoryNeedToRefreshAccessToken() {
        return getSessionFactorySharePointApiGate().isNeedToRefreshAccessToken();
    }

    private SharePointApiGate getSessionFactorySharePointApiGate() {
        return SharePointUtils.getSharePointApiGate(getSessionFactory());
    }

    /**
     * The token is never forced here, but the session's current refresh flag is passed as the
     * third argument to the digest gate; this method does not clear it.
     */
    protected String getFormDigestValue(String siteWebUrl) {
        return handleError(() -> getSessionFactory().getGateFactory()
                .getSharePointApiXRequestDigestGate()
                .getXRequestDigest(getAccessTokenBasedOnSiteWebUrl(siteWebUrl, false), siteWebUrl, isSessionFactoryNeedToRefreshAccessToken()))
                .getFormDigestValue();
    }


    /**
     * Uses requestUrl as the site URL too, so the token domain and base site URL come from the
     * request URL itself; encoding is always on and no repetition check is given.
     */
    protected String get(String requestUrl) {
        return getHandlingRepeatingActionError(requestUrl, null);
    }

    /**
     * The caller's repetition check goes to handleError together with the action; get(requestUrl)
     * passes null.
     */
    protected String getHandlingRepeatingActionError(String requestUrl,
                                                     BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition) {
        return handleError(() -> getMaskedByRuntimeException0(requestUrl, requestUrl, true), checkFailedActionRepetition);
    }

    /**
     * Unwrapped worker: the checked SharePointOnlineServiceException is rethrown as a
     * RuntimeException so that it can leave the lambda given to handleError.
     */
    private String getMaskedByRuntimeException0(String siteWebUrl, String requestUrl, boolean alwaysEncode) {
        try {
            getSessionFactory().debug("Starting: HTTP GET: URL: {}", requestUrl);
            // An empty client secret selects the OAuth2 path, where the token for the base site
            // URL is cut down to its JWT with getJwtOnly; otherwise the access-token pair is used,
            // with Boolean.FALSE as the helper's last argument.
            if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {
                String token = getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl), null);
                return sharePointOnlineHelper.get(SessionUtil.getJwtOnly(token), requestUrl, alwaysEncode);
            }
            return sharePointOnlineHelper.get(getCurrentAccessToken(siteWebUrl), requestUrl, alwaysEncode, Boolean.FALSE);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        } finally {
            getSessionFactory().debug("Has been successfully executed: HTTP GET: URL: {}", requestUrl);
        }
    }

    /**
     * Adds handleError around the worker; failures still surface unchecked.
     */
    protected String getMaskedByRuntimeException(String siteWebUrl, String requestUrl, boolean alwaysEncode) {
        return handleError(() -> getMaskedByRuntimeException0(siteWebUrl, requestUrl, alwaysEncode));
    }

    /**
     * Declares the checked exception by running the masked form through
     * execSharePointOnlineServiceExceptionSupplier.
     */
    protected String get(String siteWebUrl, String requestUrl, boolean alwaysEncode) throws SharePointOnlineServiceException {
        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> getMaskedByRuntimeException(siteWebUrl, requestUrl, alwaysEncode));
    }

    /**
     * On SharePointOnlineServiceException, logs through processLogException with the caller's
     * message and returns an empty string, so an empty string stands for both a failure and an
     * empty body.
     */
    protected String getMaskingException(String siteWebUrl, String requestUrl, String message, boolean alwaysEncode) {
        try {
            return get(siteWebUrl, requestUrl, alwaysEncode);
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, message, e);
            return "";
        }
    }

    /**
     * Defaults the content type to application/json;odata=verbose and adds no extra headers.
     */
    protected String postJsonMaskedByRuntimeException(String siteWebUrl, String requestUrl, String jsonData,
                                                      boolean isXHttpMerge) {
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl,
                "application/json;odata=verbose", null, jsonData, isXHttpMerge);
    }

    protected String postJsonMaskedByRuntimeException(String siteWebUrl, String requestUrl, String headerContentType,
                                                      Map<String, String> headers, String jsonData,
                                                      boolean isXHttpMerge) {
        getSessionFactory().debug("Starting: HTTP POST: URL: {}, BODY: {}", requestUrl, jsonData);
        // Without a client secret, the OAuth2 token is fetched once, outside handleError, and
        // passed as is (no getJwtOnly), with no form digest.
        if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {
            String token = getSessionFactory()
                    .getGateFactory().getOAuth2Gate().authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl), null);
            return handleError(() -> sharePointOnlineHelper.postJsonMaskedByRuntimeException(token, requestUrl, headerContentType,
                    headers, jsonData, isXHttpMerge));
        }
        // Java evaluates arguments left to right, so getCurrentAccessToken clears the session
        // refresh flag before getFormDigestValue reads it; swapping them would send the digest
        // gate a different flag. Both calls sit inside the lambda, so they run under handleError.
        return handleError(() -> sharePointOnlineHelper.postJsonMaskedByRuntimeException(getCurrentAccessToken(siteWebUrl), requestUrl,
                headerContentType, headers, jsonData, getFormDigestValue(siteWebUrl), isXHttpMerge));
    }

    protected String postJsonMaskedByRuntimeException(String siteWebUrl, String requestUrl) {
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, null);
    }

    protected String postJsonMaskedByRuntimeException(String siteWebUrl, String requestUrl, String jsonData) {
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData, false);
    }

    /**
     * Same empty-string fallback as getMaskingException, for a POST with isXHttpMerge false.
     */
    protected String postJsonMaskingException(String siteWebUrl, String requestUrl, String jsonData, String message) {
        try {
            return postJson(siteWebUrl, requestUrl, jsonData);
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, message, e);
            return "";
        }
    }

    protected String postJson(String siteWebUrl, String requestUrl) throws SharePointOnlineServiceException {
        return postJson(siteWebUrl, requestUrl, null);
    }

    protected String postJson(String siteWebUrl, String requestUrl, String jsonData) throws SharePointOnlineServiceException {
        return postJson(siteWebUrl, requestUrl, jsonData, false);
    }

    protected String postJson(String siteWebUrl, String requestUrl, String jsonData,
                              boolean isXHttpMerge) throws SharePointOnlineServiceException {
        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(
                () -> postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData, isXHttpMerge));
    }

    protected String head(String siteWebUrl, String requestUrl) throws SharePointOnlineServiceException {
        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> headMaskedByRuntimeException(siteWebUrl, requestUrl));
    }

    /**
     * HEAD has no client-secret branch and always uses getCurrentAccessToken; the completion log
     * runs only if handleError returns normally.
     */
    protected String headMaskedByRuntimeException(String siteWebUrl, String requestUrl) {
        getSessionFactory().debug("Starting: HTTP HEAD: URL: {}", requestUrl);
        String result = handleError(() -> sharePointOnlineHelper.headMaskedByRuntimeException(
                getCurrentAccessToken(siteWebUrl), requestUrl));
        getSessionFactory().debug("Has been successfully executed: HTTP HEAD: URL: {}", requestUrl);
        return result;
    }

    protected void downloadResource(String siteWebUrl, String requestUrl, Consumer<InputStream> callback)
            throws SharePointOnlineServiceException {
        SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> {
            downloadResourceMaskedByRuntimeException(siteWebUrl, requestUrl, callback);
            return null;
        });
    }

    /**
     * Always uses the access-token pair and a form digest, whatever the client secret is; nothing
     * is returned, and the completion log runs only if handleError returns.
     */
    protected void downloadResourceMaskedByRuntimeException(String siteWebUrl, String requestUrl, Consumer<InputStream> callback) {
        getSessionFactory().debug("Starting download: HTTP GET: URL: {}", requestUrl);
        handleError(() -> {
            sharePointOnlineHelper.downloadResourceMaskedByRuntimeException(getCurrentAccessToken(siteWebUrl), requestUrl, callback,
                    getFormDigestValue(siteWebUrl));
            return null;
        });
        getSessionFactory().debug("Download has been successfully executed: HTTP GET: URL: {}", requestUrl);
    }

    protected String uploadResource(String siteWebUrl, String requestUrl, File file, Boolean isNeedEncode)
            throws SharePointOnlineServiceException {
        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(
                () -> uploadResourceMaskedByRuntimeException(siteWebUrl, requestUrl, file, isNeedEncode));
    }

    /**
     * fileName only feeds the log lines, and a null file logs an empty name but is still handed to
     * the helper. The secret-less branch passes isNeedEncode, while the secret branch passes the
     * form digest and drops isNeedEncode.
     */
    protected String uploadResourceMaskedByRuntimeException(String siteWebUrl, String requestUrl, File file, Boolean isNeedEncode) {
        String fileName = Objects.nonNull(file) ? file.getName() : "";
        try {
            getSessionFactory().debug("Starting upload: HTTP GET: URL: {}, filename: {}", requestUrl, fileName);

            if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {
                String token = getSessionFactory()
                        .getGateFactory().getOAuth2Gate().authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl), null);
                return handleError(() -> sharePointOnlineHelper
                        .uploadResourceMaskedByRuntimeException(token, requestUrl, file, isNeedEncode));
            }
            return handleError(() -> sharePointOnlineHelper.uploadResourceMaskedByRuntimeException(getCurrentAccessToken(siteWebUrl),
                    requestUrl, file, getFormDigestValue(siteWebUrl)));
        } finally {
            getSessionFactory().debug("Upload has been successfully executed: HTTP GET: URL: {}, filename: {}",
                    requestUrl, fileName);
        }
    }

    /**
     * Same argument order as the POST path, so the session refresh flag is cleared before the
     * digest is requested.
     */
    protected void delete(String siteWebUrl, String requestUrl) {
        getSessionFactory().debug("Starting: HTTP DELETE: URL: {}", requestUrl);
        handleError(() -> {
            sharePointOnlineHelper.delete(getCurrentAccessToken(siteWebUrl), getFormDigestValue(siteWebUrl), requestUrl);
            return null;
        });
        getSessionFactory().debug("Has been successfully executed: HTTP DELETE: URL: {}", requestUrl);
    }

}
