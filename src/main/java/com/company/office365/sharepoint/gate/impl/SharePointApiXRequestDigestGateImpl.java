/*
 * Returns the X-Request-Digest for a SharePoint site Web URL and caches each digest in a static
 * map keyed by the URL that produced it, so all instances share one cache. A cached digest is
 * reused until it stops being time-valid or the caller passes force. When the site URL answers
 * with a not-found status, the digest is fetched once more from the URL's protocol and authority.
 * Failures go through the injected error handler, and clearDataCache empties the shared cache.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.error.handler.RepetitionType;
import com.company.office365.sharepoint.data.XRequestDigest;
import com.company.office365.sharepoint.error.handler.impl.SharePointApiAuthorizationTokenProviderErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointApiXRequestDigestGate;
import com.company.office365.sharepoint.util.SharePointUtils;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharePointApiXRequestDigestGateImpl extends BaseSharePointApiGate implements SharePointApiXRequestDigestGate, ErrorHandlingProvider {

    // X-Request-Digest by site web url
    private static final ConcurrentMap<String, XRequestDigest> cachedXRequestDigests = new ConcurrentHashMap<>();



    /**
     * Injected by Spring so that handleError and throwError in the base gate use the authorization
     * token provider error handler.
     */
    @Autowired
    public void setErrorHandler(SharePointApiAuthorizationTokenProviderErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }



    // SharePointApiXRequestDigestGate



    @Override
    public XRequestDigest getXRequestDigest(Pair<String, String> accessToken, String siteWebUrl, boolean force) {
        String xRequestDigestUrl = siteWebUrl;
        // With force set, the cache is not read at all, but the new digest still replaces the
        // cached one at the end.
        XRequestDigest xRequestDigest = force ? null : cachedXRequestDigests.get(xRequestDigestUrl);
        // An expired digest is treated as a cache miss, so it is fetched again and overwritten
        // rather than returned.
        if (Objects.nonNull(xRequestDigest) && !xRequestDigest.isTimeValid())
            xRequestDigest = null;
        if (Objects.isNull(xRequestDigest)) {
            try {
                xRequestDigest = prepareXRequestDigest(accessToken, xRequestDigestUrl);
            }
            catch (Throwable t) {
                // Falls back to the site root when the site Web URL is not found
                if (SharePointUtils.isSharePointOnlineServiceExceptionNotFoundStatusCode(t)) {
                    getSessionFactory().warn(
                            "It is impossible to obtain X-Request-Digest for site Web URL \"{}\" : status code: {}, message: \"{}\"",
                            xRequestDigestUrl, SharePointUtils.getSharePointOnlineServiceExceptionStatusCode(t), SharePointUtils.getSharePointOnlineServiceExceptionMessage(t)
                    );
                    xRequestDigestUrl = SharePointUtils.getProtocolAndAuthorityFromUrl(xRequestDigestUrl);
                    // This second fetch is outside the try block, so its failure propagates to the
                    // caller with no further fallback.
                    xRequestDigest = prepareXRequestDigest(accessToken, xRequestDigestUrl);
                }
                else
                    throwError(t);
            }
            if (Objects.isNull(xRequestDigest))
                throwError(String.format("It is impossible to obtain X-Request-Digest for site Web URL \"%s\"", xRequestDigestUrl));
            cachedXRequestDigests.put(xRequestDigestUrl, xRequestDigest);
        }
        return xRequestDigest;
    }



    // Internal methods



    private XRequestDigest prepareXRequestDigest(Pair<String, String> accessToken, String siteWebUrl) {
        getSessionFactory().info("Obtaining X-Request-Digest for site Web URL \"{}\"...", siteWebUrl);
        // Runs the fetch through the base error handling, and the repetition check below decides
        // whether it is retried.
        XRequestDigest xRequestDigest = handleError(
            () -> SharePointUtils.getXRequestDigest(accessToken, siteWebUrl), this::checkXRequestDigestPreparationRepetition
        );
        getSessionFactory().info("X-Request-Digest for site Web URL \"{}\" has been successfully obtained", siteWebUrl);
        return xRequestDigest;
    }

    private RepetitionType checkXRequestDigestPreparationRepetition(Throwable throwable, Integer attemptNumber) {
        // 403 and 401 responses, like any other failure, are passed straight to the caller,
        // because the same request with the same token would get the same response.
        return RepetitionType.DO_NOT_REPEAT;
    }

    /**
     * Clears the static map, which drops the cached digests of every instance and site.
     */
    @Override
    public void clearDataCache() {
        clearXRequestDigestCache();
    }

    private void clearXRequestDigestCache() {
        cachedXRequestDigests.clear();
    }



}
