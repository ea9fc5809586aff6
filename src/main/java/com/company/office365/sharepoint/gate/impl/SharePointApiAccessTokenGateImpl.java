/*
 * Keeps access tokens in a static map shared by every instance and returns one per username,
 * password and domain. getAccessToken reuses a cached token until its expiry time has passed. It
 * logs in again when forced, when nothing is cached, or when the entry has expired, and the new
 * token replaces the cached entry. A login exception becomes a CommonException and a null login
 * result becomes a RuntimeException, with the password masked in every log line and message.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.SharePointApiAuthorizationTokenProviderErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointApiAccessTokenGate;
import com.company.product.exception.CommonException;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineHelper;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharePointApiAccessTokenGateImpl extends BaseSharePointApiGate
        implements SharePointApiAccessTokenGate {
    /**
     * Static, so entries are shared by every instance and outlive any one session until
     * clearDataCache. The key is the full credentials and domain.
     */
    private static final ConcurrentMap<List<String>, SharePointTokenInfo>  cachedToken = new ConcurrentHashMap<>();

    /**
     * Must be set before setSessionFactory, because the base class passes the session to this
     * handler there.
     */
    @Autowired
    public void setErrorHandler(SharePointApiAuthorizationTokenProviderErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    @Override
    public Pair<String, String> getAccessToken(
            String userName,
            String password,
            String domain,
            final boolean force) {
        // Arrays.asList accepts null parts, so null credentials still produce a key.
        List<String> key = Arrays.asList(userName, password, domain);
        SharePointTokenInfo tokenInfo = cachedToken.get(key);
        boolean tokenExpired = false;

        if (Objects.nonNull(tokenInfo)) {
            // Strict comparison: with an expiry of 1000 ms, a current time of 1000 reuses the
            // token and 1001 refreshes it.
            if (DatetimeUtils.nowMillis() > tokenInfo.getExpiryDate()) {
                tokenExpired = true;
                getSessionFactory().info(
                        "Access token for username: \"{}\", password: \"{}\", domain: \"{}\" is expired at \"{}\", will be refreshed",
                        userName, StringUtils.mask(password), domain, new Date(tokenInfo.getExpiryDate()));
            }
        }

        if (force || Objects.isNull(tokenInfo) || tokenExpired) {
            try {
                getSessionFactory().info("Getting access token for username: \"{}\", password: \"{}\", domain: \"{}\"...",
                        userName, StringUtils.mask(password), domain);
                // Logs in with a new helper instance rather than the session's
                // sharePointOnlineHelper.
                tokenInfo = new SharePointOnlineHelper().login(userName, password, domain);
                getSessionFactory().info("Access token for username: \"{}\", password: \"{}\", domain: \"{}\" has been got",
                        userName, StringUtils.mask(password), domain);
            } catch (SharePointOnlineServiceException e) {
                throw CommonException.build(e);
            }

            // When login throws or returns null, the map is not touched, so any earlier entry for
            // the key stays.
            if (Objects.isNull(tokenInfo)) {
                throw new RuntimeException(String.format(
                        "It is impossible to obtain access token for username: \"%s\", password: \"%s\", domain: \"%s\"",
                        userName, StringUtils.mask(password), domain));
            }
            // The put comes after the null check, so the map never holds null for a key.
            cachedToken.put(key, tokenInfo);
        }
        return tokenInfo.getAccessToken();
    }

    /**
     * Because the map is static, this clears entries for every instance and session.
     */
    public void clearDataCache() {
        cachedToken.clear();
    }

}
