package com.company.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * One request of a gate: the URI, its query parameters, headers and body, and the session that
 * sends it. Setters return this, so a request is built in one chain.
 */
public class GateCriteria {

    private String uri;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object body;
    private BodyFormat bodyFormat;
    private SessionFactory<?, ?> sessionFactory;
    private int connectTimeout;
    private int readTimeout;
    private boolean skipUrlEncode;
    private String resource;
    private GrantType grantType;
    private CloseableHttpClient httpClient;

    public static GateCriteria create(String uri) {
        return new GateCriteria().setUri(uri);
    }

    public String getUri() {
        return uri;
    }

    public GateCriteria setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public GateCriteria setParam(String name, Object value) {
        params.put(name, String.valueOf(value));
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public GateCriteria setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Object getBody() {
        return body;
    }

    public BodyFormat getBodyFormat() {
        return bodyFormat;
    }

    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public GateCriteria setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public GateCriteria setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public GateCriteria setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * When set, the parameters are appended to the URI as they are, without URL encoding.
     */
    public boolean isSkipUrlEncode() {
        return skipUrlEncode;
    }

    public GateCriteria setSkipUrlEncode(boolean skipUrlEncode) {
        this.skipUrlEncode = skipUrlEncode;
        return this;
    }

    /**
     * The resource (site URL) that the request's access token was issued for.
     */
    public String getResource() {
        return resource;
    }

    public GateCriteria setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public GrantType getGrantType() {
        return grantType;
    }

    /**
     * A client to send this request with instead of the default one.
     */
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public GateCriteria setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }
}
