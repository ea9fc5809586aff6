package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

/**
 * Plain HTTP for the gates: the timeouts by attempt, the URL, client and timeouts of a gate request,
 * and a GET whose answer is handed back whatever its status.
 */
public final class RestUtil {

    private static final String REQUEST_TIMEOUT_KEY = "office365.request.timeout";

    /**
     * Upper bound of parallel connections, per host and in all, of the shared client.
     */
    private static final int MAX_CONNECTIONS = 50;

    /**
     * Characters kept as they are in a query name or value; any other one is percent-encoded.
     */
    private static final String QUERY_SAFE_CHARACTERS = "-._~!$'()*,;:@/?";

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .disableCookieManagement()
            .setMaxConnPerRoute(MAX_CONNECTIONS)
            .setMaxConnTotal(MAX_CONNECTIONS)
            .build();

    private RestUtil() {
    }

    /**
     * The request timeout in milliseconds for the given attempt (the first attempt is 1).
     */
    public static int getTimeoutByAttempt(int attempt) {
        return (int) getTimeoutByAttempt(ApplicationContextProvider.getIntProperty(REQUEST_TIMEOUT_KEY), attempt);
    }

    /**
     * The timeout grows linearly: attempt n waits n times the given timeout.
     */
    public static long getTimeoutByAttempt(long timeout, int attempt) {
        return timeout * Math.max(attempt, 1);
    }

    /**
     * Sends the request as a GET and hands back its answer, whatever the status. An InputStream
     * body is the open answer stream (closing it frees the connection), a String body the whole
     * text; any other type is read from the JSON answer by the shared ObjectMapper.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseEntity<T> result(GateCriteria criteria, Class<T> type) {
        HttpGet request = new HttpGet(getUrl(criteria));
        criteria.getHeaders().forEach(request::setHeader);
        request.setConfig(getRequestConfig(criteria));
        try {
            CloseableHttpResponse response = getHttpClient(criteria).execute(request);
            HttpHeaders headers = new HttpHeaders();
            for (Header header : response.getAllHeaders()) {
                headers.add(header.getName(), header.getValue());
            }
            HttpStatusCode status = HttpStatusCode.valueOf(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            T body;
            if (InputStream.class.equals(type)) {
                body = (T) (Objects.nonNull(entity) ? entity.getContent() : new ByteArrayInputStream(new byte[0]));
            } else {
                try {
                    String content = Objects.nonNull(entity) ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
                    body = String.class.equals(type) || Objects.isNull(content) || content.isEmpty() ? (T) content
                            : ApplicationContextProvider.getObjectMapper().readValue(content, type);
                } finally {
                    response.close();
                }
            }
            return new ResponseEntity<>(body, headers, status);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The URI of the request followed by its parameters, which are percent-encoded unless the
     * request skips URL encoding.
     */
    public static String getUrl(GateCriteria criteria) {
        StringBuilder url = new StringBuilder(criteria.getUri());
        char separator = criteria.getUri().contains("?") ? '&' : '?';
        for (Map.Entry<String, ?> param : criteria.getParams().entrySet()) {
            String value = String.valueOf(param.getValue());
            url.append(separator)
                    .append(criteria.isSkipUrlEncode() ? param.getKey() : encodeQueryComponent(param.getKey()))
                    .append('=')
                    .append(criteria.isSkipUrlEncode() ? value : encodeQueryComponent(value));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Percent-encodes (UTF-8) every character of a query name or value that is not safe there.
     */
    public static String encodeQueryComponent(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || QUERY_SAFE_CHARACTERS.indexOf(c) >= 0)) {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }

    /**
     * The request's own timeouts where it has them, otherwise those of a first attempt.
     */
    public static RequestConfig getRequestConfig(GateCriteria criteria) {
        int connectTimeout = criteria.getConnectTimeout() > 0 ? criteria.getConnectTimeout() : getTimeoutByAttempt(1);
        int readTimeout = criteria.getReadTimeout() > 0 ? criteria.getReadTimeout() : getTimeoutByAttempt(1);
        return RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(readTimeout)
                .build();
    }

    /**
     * The request's own client when it has one, otherwise the shared one.
     */
    public static CloseableHttpClient getHttpClient(GateCriteria criteria) {
        return Objects.nonNull(criteria.getHttpClient()) ? criteria.getHttpClient() : HTTP_CLIENT;
    }
}
