/*
 * Sends requests to the SharePoint REST API and turns the answers into strings, streams or reader
 * results. Each public method builds an Apache HttpClient request, encodes its URL through
 * SharePointOnlineUtils, signs it with one of the two authorize overloads and hands it to execute
 * with an AnswerReader. execute sets the timeouts, sends the request with the pooled client that
 * every instance shares, and lets checkStatus raise any status of 400 or more before the reader
 * runs. login is the one path that uses its own short-lived client, because it must capture the
 * cookies that the answer sets. The only per-instance state is the optional LoggerInfo.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.util.RestUtil;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * Client of the SharePoint REST API (the "_api" of a site's web URL). A request is signed either
 * with an OAuth2 bearer token or with the FedAuth and rtFa cookies got by {@link #login}; requests
 * that change data with cookies also carry the site's X-RequestDigest. An error answer is raised as
 * a SharePointOnlineServiceException with its status code, a failed exchange as an
 * UncheckedIOException. The "MaskedByRuntimeException" forms wrap the service exception in a
 * RuntimeException.
 */
public class SharePointOnlineHelper {

    /**
     * Its value is formatted with the tenant domain at login to give the site URL that the sign-in
     * path is appended to.
     */
    private static final String SITE_URL_TEMPLATE_KEY = "sharepoint.site.url.template";
    private static final String LOGIN_PATH = "/_forms/default.aspx?wa=wsignin1.0";
    private static final String LOGIN_PARAM_LOGIN = "login";
    private static final String LOGIN_PARAM_PASSWORD = "passwd";
    /**
     * Must match the names that SharePointOnlineUtils writes into the Cookie header, or the
     * cookies found at login would be sent under other names.
     */
    private static final String FED_AUTH_COOKIE_NAME = "FedAuth";
    private static final String RT_FA_COOKIE_NAME = "rtFa";

    /**
     * How long the sign-in cookies are valid when the answer does not say.
     */
    private static final long DEFAULT_COOKIE_LIFETIME = TimeUnit.HOURS.toMillis(1);

    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_X_REQUEST_DIGEST = "X-RequestDigest";
    private static final String HEADER_X_HTTP_METHOD = "X-HTTP-Method";
    /**
     * With the value "*", a DELETE or MERGE applies whatever the item's current version tag is.
     */
    private static final String HEADER_IF_MATCH = "IF-MATCH";
    private static final String X_HTTP_METHOD_MERGE = "MERGE";
    private static final String IF_MATCH_ANY = "*";
    /**
     * Serves as the default Accept header and as the default content type of JSON bodies.
     */
    private static final String ODATA_VERBOSE_JSON = "application/json;odata=verbose";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final String MSG_ERROR_DURING_HTTP_REQUEST = "Error during http request";

    /**
     * Upper bound of parallel connections, per host and in all.
     */
    private static final int MAX_CONNECTIONS = 50;

    /**
     * Shared by every instance and thread. Cookie management is off, so the client keeps no
     * cookies between requests, and each request sends its own Cookie header instead.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .disableCookieManagement()
            .setMaxConnPerRoute(MAX_CONNECTIONS)
            .setMaxConnTotal(MAX_CONNECTIONS)
            .build();

    /**
     * Where the helper logs; null for none.
     */
    private final LoggerInfo loggerInfo;

    /**
     * Without a LoggerInfo, the helper logs nothing.
     */
    public SharePointOnlineHelper() {
        this(null);
    }

    public SharePointOnlineHelper(LoggerInfo loggerInfo) {
        this.loggerInfo = loggerInfo;
    }

    /**
     * Signs in to the SharePoint Online tenant with a user name and password and returns the
     * sign-in cookies, null when the answer sets none.
     */
    public SharePointTokenInfo login(String username, String password, String domain) throws SharePointOnlineServiceException {
        String url = String.format(ApplicationContextProvider.getRequiredProperty(SITE_URL_TEMPLATE_KEY), domain) + LOGIN_PATH;
        HttpPost request = new HttpPost(url);
        // Keeps the usual timeouts but adds the standard cookie spec, so the Set-Cookie headers of
        // the answer are parsed into the store.
        request.setConfig(RequestConfig.copy(createRequestConfig()).setCookieSpec(CookieSpecs.STANDARD).build());
        request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair(LOGIN_PARAM_LOGIN, username),
                new BasicNameValuePair(LOGIN_PARAM_PASSWORD, password)), StandardCharsets.UTF_8));
        // The same store is the client's default and the context's, so the cookies set during the
        // exchange can be read from it after the client is closed.
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        debug("HTTP POST {}", url);
        // Uses a client of its own because the shared client has cookie management disabled and
        // would record no cookies. It is closed with the response.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
             CloseableHttpResponse response = client.execute(request, context)) {
            // An error status is raised here, before any cookie is looked at.
            checkStatus(request, response);
            // Drains the body so the connection is released before the client closes.
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            throw new UncheckedIOException(MSG_ERROR_DURING_HTTP_REQUEST, e);
        }
        Cookie fedAuth = getCookie(cookieStore, FED_AUTH_COOKIE_NAME);
        Cookie rtFa = getCookie(cookieStore, RT_FA_COOKIE_NAME);
        // Both cookies go into every later Cookie header, so a missing one gives null rather than
        // an exception, and callers must check for null.
        if (Objects.isNull(fedAuth) || Objects.isNull(rtFa)) {
            return null;
        }
        // Takes the earliest expiry. For example, if now is 1,000,000 ms, the default gives
        // 4,600,000, and a FedAuth cookie expiring at 3,000,000 lowers the result to 3,000,000. A
        // cookie without an expiry leaves the value unchanged.
        long expiryDate = System.currentTimeMillis() + DEFAULT_COOKIE_LIFETIME;
        for (Cookie cookie : new Cookie[]{fedAuth, rtFa}) {
            if (Objects.nonNull(cookie.getExpiryDate())) {
                expiryDate = Math.min(expiryDate, cookie.getExpiryDate().getTime());
            }
        }
        // The order, FedAuth left and rtFa right, is the one that
        // getSharePointApiAccessTokenAsHttpHeaderValue reads.
        return new SharePointTokenInfo(Pair.of(fedAuth.getValue(), rtFa.getValue()), expiryDate);
    }

    /**
     * GET with a bearer token; the answer's text.
     */
    public String get(String accessToken, String requestUrl, boolean alwaysEncode) throws SharePointOnlineServiceException {
        // With alwaysEncode false, a URL that already parses as a URI is sent unchanged.
        HttpGet request = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, alwaysEncode));
        authorize(request, accessToken);
        // A null config makes execute apply the default timeouts.
        return execute(request, null, this::readText);
    }

    /**
     * GET with the sign-in cookies; the answer's text, also written to the dump logger when
     * dumpResponse is set.
     */
    public String get(Pair<String, String> accessToken, String requestUrl, boolean alwaysEncode, Boolean dumpResponse)
            throws SharePointOnlineServiceException {
        HttpGet request = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, alwaysEncode));
        authorize(request, accessToken, null);
        String result = execute(request, null, this::readText);
        // A null dumpResponse counts as false. The dump is gated only by the dump logger's own
        // level, not by the debug flag.
        if (Boolean.TRUE.equals(dumpResponse) && Objects.nonNull(loggerInfo) && Objects.nonNull(loggerInfo.getDumpLogger())) {
            loggerInfo.getDumpLogger().debug("HTTP GET {} has answered: {}", requestUrl, result);
        }
        return result;
    }

    /**
     * POST of JSON with the sign-in cookies and the X-RequestDigest, as a MERGE when isXHttpMerge is
     * set; the answer's text.
     */
    public String postJsonMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl, String headerContentType,
                                                   Map<String, String> headers, String jsonData, String formDigestValue,
                                                   boolean isXHttpMerge) {
        // The request is built before authorize runs, so a caller's Accept header in the map is
        // kept by setAccept. Its Cookie or X-RequestDigest entries, however, are replaced.
        HttpPost request = createPostJson(requestUrl, headerContentType, headers, jsonData, isXHttpMerge);
        authorize(request, accessToken, formDigestValue);
        // A service exception is rethrown as a RuntimeException with it as the cause;
        // UncheckedIOException passes through unchanged.
        return maskByRuntimeException(() -> execute(request, null, this::readText));
    }

    /**
     * POST of JSON with a bearer token, as a MERGE when isXHttpMerge is set; the answer's text.
     */
    public String postJsonMaskedByRuntimeException(String accessToken, String requestUrl, String headerContentType,
                                                   Map<String, String> headers, String jsonData, boolean isXHttpMerge) {
        HttpPost request = createPostJson(requestUrl, headerContentType, headers, jsonData, isXHttpMerge);
        authorize(request, accessToken);
        return maskByRuntimeException(() -> execute(request, null, this::readText));
    }

    /**
     * HEAD with the sign-in cookies; the answer's status line.
     */
    public String headMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl) {
        HttpHead request = new HttpHead(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, null);
        // A HEAD answer has no body, so the result is the status line, for example "HTTP/1.1 200
        // OK". Statuses of 400 and above are thrown instead.
        return maskByRuntimeException(() -> execute(request, null, response -> response.getStatusLine().toString()));
    }

    /**
     * GET of a file's content with the sign-in cookies and the X-RequestDigest; the callback reads
     * the content.
     */
    public void downloadResourceMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl,
                                                         Consumer<InputStream> callback, String formDigestValue) {
        HttpGet request = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        // The long read timeout is set on the request and passed on to execute, which would
        // otherwise replace it with the default.
        request.setConfig(SharePointOnlineUtils.createLongRequestConfig());
        authorize(request, accessToken, formDigestValue);
        // The callback must finish reading before it returns, because the response and its stream
        // are closed right after.
        maskByRuntimeException(() -> execute(request, request.getConfig(), response -> consume(response, callback)));
    }

    /**
     * POST of a file's content with the sign-in cookies and the X-RequestDigest; the answer's text.
     */
    public String uploadResourceMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl, File file,
                                                         String formDigestValue) {
        // createUpload sets the long timeouts, and execute receives them through
        // request.getConfig(), so they are kept.
        HttpPost request = createUpload(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false), file);
        authorize(request, accessToken, formDigestValue);
        return maskByRuntimeException(() -> execute(request, request.getConfig(), this::readText));
    }

    /**
     * POST of a file's content with a bearer token; the URL is encoded in any case when isNeedEncode
     * is set. The answer's text.
     */
    public String uploadResourceMaskedByRuntimeException(String accessToken, String requestUrl, File file, Boolean isNeedEncode) {
        // A null isNeedEncode counts as false, so a URL that already parses as a URI is left as it
        // is.
        HttpPost request = createUpload(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl,
                Boolean.TRUE.equals(isNeedEncode)), file);
        authorize(request, accessToken);
        return maskByRuntimeException(() -> execute(request, request.getConfig(), this::readText));
    }

    /**
     * DELETE with the sign-in cookies and the X-RequestDigest, whatever the item's version.
     */
    public void delete(Pair<String, String> accessToken, String formDigestValue, String requestUrl) {
        HttpDelete request = new HttpDelete(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, formDigestValue);
        request.setHeader(HEADER_IF_MATCH, IF_MATCH_ANY);
        // The answer text is read and dropped. The call succeeds unless the status is 400 or more.
        maskByRuntimeException(() -> execute(request, null, this::readText));
    }

    /**
     * POST without a body with the sign-in cookies; the reader reads the answer.
     */
    public <T> T readFromPostInputStream(Pair<String, String> accessToken, String requestUrl, Function<InputStream, T> reader)
            throws SharePointOnlineServiceException {
        HttpPost request = new HttpPost(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, null);
        // The reader runs while the response is open, and the stream is closed after it returns,
        // so its result must not depend on reading the stream later.
        return execute(request, null, response -> {
            try (InputStream content = getContent(response)) {
                return reader.apply(content);
            }
        });
    }

    /**
     * Sends the request as it is built (URL, headers, timeouts); the callback reads the answer.
     */
    public void execQuery(HttpGet request, Consumer<InputStream> callback) throws SharePointOnlineServiceException {
        // The request's own config is kept. When it has none, getConfig gives null and execute
        // applies the default timeouts.
        execute(request, request.getConfig(), response -> consume(response, callback));
    }

    private HttpPost createPostJson(String requestUrl, String headerContentType, Map<String, String> headers, String jsonData,
                                    boolean isXHttpMerge) {
        HttpPost request = new HttpPost(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        // The charset is forced to UTF-8 whatever the given content type says.
        String contentType = Objects.nonNull(headerContentType) ? headerContentType : ODATA_VERBOSE_JSON;
        // With null jsonData, the POST has no body.
        if (Objects.nonNull(jsonData)) {
            request.setEntity(new StringEntity(jsonData, ContentType.parse(contentType).withCharset(StandardCharsets.UTF_8)));
        }
        if (Objects.nonNull(headers)) {
            headers.forEach(request::setHeader);
        }
        // These headers are set after the caller's map, so they override map entries of the same
        // names.
        if (isXHttpMerge) {
            request.setHeader(HEADER_X_HTTP_METHOD, X_HTTP_METHOD_MERGE);
            request.setHeader(HEADER_IF_MATCH, IF_MATCH_ANY);
        }
        return request;
    }

    private HttpPost createUpload(String requestUrl, File file) {
        // The caller has already encoded the URL.
        HttpPost request = new HttpPost(requestUrl);
        request.setConfig(SharePointOnlineUtils.createLongRequestConfig());
        // The file is streamed from disk when the request is sent, so it must still exist and be
        // readable at that point.
        request.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        return request;
    }

    private void authorize(HttpRequestBase request, String accessToken) {
        // "abc" becomes "Bearer abc", while "Bearer abc" stays as it is. The prefix check is
        // case-sensitive.
        request.setHeader(HEADER_AUTHORIZATION, accessToken.startsWith(BEARER_PREFIX) ? accessToken : BEARER_PREFIX + accessToken);
        setAccept(request);
    }

    private void authorize(HttpRequestBase request, Pair<String, String> accessToken, String formDigestValue) {
        request.setHeader(HEADER_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(accessToken));
        // Without a digest, as in the GET, HEAD and bodiless POST calls, no X-RequestDigest header
        // is sent.
        if (Objects.nonNull(formDigestValue)) {
            request.setHeader(HEADER_X_REQUEST_DIGEST, formDigestValue);
        }
        setAccept(request);
    }

    private void setAccept(HttpRequestBase request) {
        // Leaves alone an Accept header that was set earlier, such as one from a caller's header
        // map.
        if (!request.containsHeader(HEADER_ACCEPT)) {
            request.setHeader(HEADER_ACCEPT, ODATA_VERBOSE_JSON);
        }
    }

    /**
     * Sends the request (with the usual timeouts unless it has its own) and reads a success answer;
     * an error answer is raised with its status code.
     */
    private <T> T execute(HttpRequestBase request, RequestConfig config, AnswerReader<T> reader) throws SharePointOnlineServiceException {
        // Overwrites any config already on the request with the given one, or with fresh defaults
        // when it is null.
        request.setConfig(Objects.nonNull(config) ? config : createRequestConfig());
        debug("HTTP {} {}", request.getMethod(), request.getURI());
        // The response is closed when the reader returns, so everything the result needs must be
        // read inside the reader.
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
            checkStatus(request, response);
            return reader.read(response);
        } catch (IOException e) {
            // Covers IOExceptions thrown by the reader as well as by the exchange.
            throw new UncheckedIOException(MSG_ERROR_DURING_HTTP_REQUEST, e);
        }
    }

    private void checkStatus(HttpRequestBase request, CloseableHttpResponse response) throws IOException, SharePointOnlineServiceException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status below 400 counts as success, including 3xx answers that reach this point.
        if (statusCode >= 400) {
            String content = Objects.nonNull(response.getEntity()) ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            // For example, a 404 with body "{}" gives the message "404 Not Found: {}". An empty
            // body drops the colon part.
            String message = statusCode + " " + response.getStatusLine().getReasonPhrase() + (content.isEmpty() ? "" : ": " + content);
            // The failure is logged only in debug mode; it is thrown in either case.
            if (Objects.nonNull(loggerInfo) && loggerInfo.isDebug() && Objects.nonNull(loggerInfo.getExceptionLogger())) {
                loggerInfo.getExceptionLogger().debug("HTTP {} {} has failed: {}", request.getMethod(), request.getURI(), message);
            }
            throw new SharePointOnlineServiceException(statusCode, message);
        }
    }

    private String readText(CloseableHttpResponse response) throws IOException {
        // An answer without an entity, such as a 204, gives an empty string.
        return Objects.nonNull(response.getEntity()) ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
    }

    private Void consume(CloseableHttpResponse response, Consumer<InputStream> callback) throws IOException {
        try (InputStream content = getContent(response)) {
            callback.accept(content);
        }
        // Returns Void so that a consuming callback fits the AnswerReader shape that execute
        // takes.
        return null;
    }

    private InputStream getContent(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // Returns an empty stream instead of null, so callbacks never have to check for null.
        return Objects.nonNull(entity) ? entity.getContent() : InputStream.nullInputStream();
    }

    private static RequestConfig createRequestConfig() {
        // A fresh config on each call, with the same first-attempt timeout from RestUtil for
        // connecting, leasing a connection and reading.
        return RequestConfig.custom()
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(1))
                .setConnectionRequestTimeout(RestUtil.getTimeoutByAttempt(1))
                .setSocketTimeout(RestUtil.getTimeoutByAttempt(1))
                .build();
    }

    private static Cookie getCookie(BasicCookieStore cookieStore, String name) {
        // Gives the first cookie with that exact name, or null.
        return cookieStore.getCookies().stream().filter(cookie -> name.equals(cookie.getName())).findFirst().orElse(null);
    }

    /**
     * Only the checked service exception is converted; unchecked exceptions pass through
     * untouched.
     */
    private static <T> T maskByRuntimeException(ServiceCall<T> call) {
        try {
            return call.call();
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    private void debug(String format, Object... args) {
        // Logs only when a LoggerInfo is present, its debug flag is set and it has a logger.
        Logger logger = Objects.nonNull(loggerInfo) && loggerInfo.isDebug() ? loggerInfo.getLogger() : null;
        if (Objects.nonNull(logger)) {
            logger.debug(format, args);
        }
    }

    /**
     * Like a Function but allowed to throw IOException, which execute turns into an
     * UncheckedIOException.
     */
    @FunctionalInterface
    private interface AnswerReader<T> {
        T read(CloseableHttpResponse response) throws IOException;
    }

    /**
     * Lets maskByRuntimeException take lambdas that throw the checked
     * SharePointOnlineServiceException.
     */
    @FunctionalInterface
    private interface ServiceCall<T> {
        T call() throws SharePointOnlineServiceException;
    }
}
