package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.util.RestUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.http.GraphFatalServiceException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.serializer.IJsonBackedObject;
import com.microsoft.graph.serializer.ISerializer;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Base of the Microsoft Graph gates, built with the job's session factory. It sends the requests of
 * a {@link GateCriteria} with the job's access token and reads the JSON answers as T, the type
 * argument that the subclass gives: Graph SDK models through the SDK's own serializer, any other
 * type through the shared ObjectMapper.
 * <p>
 * An error answer is raised as the SDK's GraphServiceException (GraphFatalServiceException for a
 * 5xx status) carrying the status and the answer's "error" object, a 429 answer as a THROTTLING
 * CommonException, a failed exchange as a ClientException. A 5xx answer is first sent again for as
 * long as {@link #retryOrHandleInternalError(int)} says so.
 */
public abstract class AbstractOffice365Gate<T> implements Office365Gate<T> {

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_NEXT_LINK = "@odata.nextLink";
    private static final String PARAM_ERROR = "error";
    private static final String PARAM_TOP = "$top";
    private static final String PARAM_SKIP = "$skip";
    private static final String MSG_ERROR_DURING_HTTP_REQUEST = "Error during http request";
    private static final String RETRY_ATTEMPTS_KEY = "office365.graph.retry.attempts";
    private static final String RETRY_PAUSE_KEY = "office365.graph.retry.pause";
    private static final int STATUS_NOT_FOUND = 404;
    private static final int STATUS_TOO_MANY_REQUESTS = 429;
    private static final int STATUS_INTERNAL_SERVER_ERROR = 500;

    private static final ISerializer SERIALIZER = new DefaultSerializer(new DefaultLogger());
    private static final Gson GSON = new Gson();

    private final SessionFactory<?, ?> sessionFactory;

    private final Class<T> type;

    public AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        this.type = resolveType();
    }

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The item, or null when there is none (a 404 answer).
     */
    @Override
    public T get(GateCriteria criteria) {
        Answer answer = exchange(HttpGet.METHOD_NAME, RestUtil.getUrl(criteria), null, criteria);
        return answer.code == STATUS_NOT_FOUND ? null : readItem(check(answer).body);
    }

    @Override
    public T create(GateCriteria criteria) {
        return readItem(check(exchange(HttpPost.METHOD_NAME, RestUtil.getUrl(criteria), writeBody(criteria), criteria)).body);
    }

    @Override
    public T update(GateCriteria criteria) {
        return readItem(check(exchange(HttpPatch.METHOD_NAME, RestUtil.getUrl(criteria), writeBody(criteria), criteria)).body);
    }

    @Override
    public IteratorGate<T> bind(GateCriteria criteria) {
        return new PageIterator(criteria);
    }

    /**
     * Decides what happens after a 5xx answer to the given attempt (the first is 1): true sends the
     * request again. By default it is sent again, after a pause growing with the attempt, until the
     * set number of attempts is reached.
     */
    protected boolean retryOrHandleInternalError(int attempt) {
        boolean retry = attempt < ApplicationContextProvider.getIntProperty(RETRY_ATTEMPTS_KEY);
        if (retry) {
            ThreadUtils.sleep(RestUtil.getTimeoutByAttempt(ApplicationContextProvider.getIntProperty(RETRY_PAUSE_KEY), attempt));
        }
        return retry;
    }

    /**
     * Called when a page of a collection still answers 5xx after the retries: the URL to load in its
     * place. By default the failed page's items are skipped ($skip grows by the page size $top);
     * without a page size the URL is kept. A URL equal to the given one raises the error of the
     * failed page.
     *
     * @param error the answer's "error" object, null when it has none
     */
    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        String top = Office365Util.getUrlParamValue(url, PARAM_TOP);
        if (StringUtils.isEmpty(top)) {
            return url;
        }
        String skip = Office365Util.getUrlParamValue(url, PARAM_SKIP);
        int skipped = (StringUtils.isEmpty(skip) ? 0 : Integer.parseInt(skip)) + Integer.parseInt(top);
        String skipUrl = Office365Util.setUrlParamValue(url, PARAM_SKIP, String.valueOf(skipped));
        sessionFactory.warn("The page \"{}\" cannot be read (code: \"{}\", message: \"{}\"), its items are skipped: \"{}\"",
                url, Objects.nonNull(error) ? error.getCode() : null, Objects.nonNull(error) ? error.getMessage() : null, skipUrl);
        return skipUrl;
    }

    /**
     * Sends the request, again after each 5xx answer while {@link #retryOrHandleInternalError(int)}
     * allows it, and returns the last answer, whatever its status.
     */
    private Answer exchange(String method, String url, String body, GateCriteria criteria) {
        for (int attempt = 1; ; attempt++) {
            Answer answer = send(method, url, body, criteria);
            if (answer.code < STATUS_INTERNAL_SERVER_ERROR) {
                return answer;
            }
            sessionFactory.warn("Microsoft Graph has answered {} {} to {} {} (attempt {})", answer.code, answer.reason, method, url, attempt);
            if (!retryOrHandleInternalError(attempt)) {
                return answer;
            }
        }
    }

    private Answer send(String method, String url, String body, GateCriteria criteria) {
        RequestBuilder builder = RequestBuilder.create(method)
                .setUri(url)
                .setConfig(RestUtil.getRequestConfig(criteria));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
        headers.putAll(criteria.getHeaders());
        List<String> requestHeaders = new ArrayList<>();
        headers.forEach((name, value) -> {
            builder.setHeader(name, value);
            requestHeaders.add(name + " : " + value);
        });
        if (Objects.nonNull(body)) {
            builder.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        builder.setHeader(HEADER_AUTHORIZATION, sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(false, null, null));
        HttpUriRequest request = builder.build();
        sessionFactory.debug("Microsoft Graph request: {} {}", method, url);
        try (CloseableHttpResponse response = RestUtil.getHttpClient(criteria).execute(request)) {
            List<String> responseHeaders = new ArrayList<>();
            for (Header header : response.getAllHeaders()) {
                responseHeaders.add(header.getName() + " : " + header.getValue());
            }
            String content = Objects.nonNull(response.getEntity())
                    ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
            return new Answer(method, url, requestHeaders, body, response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase(), responseHeaders, content);
        } catch (IOException e) {
            throw new ClientException(MSG_ERROR_DURING_HTTP_REQUEST, e);
        }
    }

    /**
     * The answer itself when it is a success, else its error raised.
     */
    private Answer check(Answer answer) {
        if (answer.code / 100 == 2) {
            return answer;
        }
        com.company.office365.outlook.gate.model.item.Error error = answer.getError();
        if (answer.code == STATUS_TOO_MANY_REQUESTS) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.THROTTLING)
                    .setMessage("Microsoft Graph throttles the requests: %s %s has been answered %d %s: %s",
                            answer.method, answer.url, answer.code, answer.reason, Objects.nonNull(error) ? error.getMessage() : answer.body)
                    .build();
        }
        GraphErrorResponse errorResponse = new GraphErrorResponse();
        errorResponse.error = error;
        throw answer.code >= STATUS_INTERNAL_SERVER_ERROR ? new FatalServiceException(answer, errorResponse)
                : new ServiceException(answer, errorResponse);
    }

    private String writeBody(GateCriteria criteria) {
        Object body = criteria.getBody();
        if (Objects.isNull(body) || criteria.getBodyFormat() != BodyFormat.OBJECT || body instanceof String) {
            return Objects.isNull(body) ? null : String.valueOf(body);
        }
        // Maps of field values hold Gson elements, which only the SDK's serializer writes as JSON
        if (body instanceof IJsonBackedObject || body instanceof Map) {
            return SERIALIZER.serializeObject(body);
        }
        try {
            return ApplicationContextProvider.getObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    private T readItem(String json) {
        return StringUtils.isEmpty(json) || json.trim().isEmpty() ? null : read(json);
    }

    private T read(String json) {
        if (IJsonBackedObject.class.isAssignableFrom(type)) {
            return SERIALIZER.deserializeObject(json, type);
        }
        try {
            return ApplicationContextProvider.getObjectMapper().readValue(json, type);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * T, the type argument given to this class by the subclass.
     */
    @SuppressWarnings("unchecked")
    private Class<T> resolveType() {
        for (Class<?> c = getClass(); c.getSuperclass() != null; c = c.getSuperclass()) {
            Type superclass = c.getGenericSuperclass();
            if (superclass instanceof ParameterizedType
                    && ((ParameterizedType) superclass).getRawType() == AbstractOffice365Gate.class) {
                Type argument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
                return (Class<T>) (argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument);
            }
        }
        throw new IllegalStateException("The item type of gate " + getClass().getName() + " is not given");
    }

    /**
     * The pages of a collection. The first {@link #next()} loads the page of the request, each later
     * one the page that the previous page's "@odata.nextLink" names; {@link #hasNext()} tells whether
     * there is such a page. Before the first next() the value is an empty list.
     */
    private final class PageIterator implements IteratorGate<T> {

        private final GateCriteria criteria;

        /**
         * The URL that next() loads, null after the last page.
         */
        private String url;

        private String nextLink;

        private List<T> value = Collections.emptyList();

        private PageIterator(GateCriteria criteria) {
            this.criteria = criteria;
            this.url = RestUtil.getUrl(criteria);
        }

        @Override
        public List<T> getValue() {
            return value;
        }

        @Override
        public boolean hasNext() {
            return Objects.nonNull(url);
        }

        @Override
        public List<T> next() {
            if (Objects.isNull(url)) {
                throw new NoSuchElementException("There is no next page");
            }
            Answer answer = exchange(HttpGet.METHOD_NAME, url, null, criteria);
            if (answer.code >= STATUS_INTERNAL_SERVER_ERROR) {
                String skipUrl = updateUrlWithSkipParameter(url, answer.getError());
                if (Objects.nonNull(skipUrl) && !skipUrl.equals(url)) {
                    answer = exchange(HttpGet.METHOD_NAME, skipUrl, null, criteria);
                }
            }
            JsonObject page = JsonParser.parseString(check(answer).body).getAsJsonObject();
            List<T> items = new ArrayList<>();
            if (page.has(PARAM_VALUE) && page.get(PARAM_VALUE).isJsonArray()) {
                for (JsonElement item : page.getAsJsonArray(PARAM_VALUE)) {
                    items.add(read(item.toString()));
                }
            }
            JsonElement link = page.get(PARAM_NEXT_LINK);
            value = items;
            nextLink = Objects.nonNull(link) && !link.isJsonNull() ? link.getAsString() : null;
            url = nextLink;
            return items;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String getNextLink() {
            return nextLink;
        }
    }

    /**
     * One exchange with Microsoft Graph: what was sent and what was answered.
     */
    private static final class Answer {

        private final String method;
        private final String url;
        private final List<String> requestHeaders;
        private final String requestBody;
        private final int code;
        private final String reason;
        private final List<String> responseHeaders;
        private final String body;

        private Answer(String method, String url, List<String> requestHeaders, String requestBody, int code, String reason,
                       List<String> responseHeaders, String body) {
            this.method = method;
            this.url = url;
            this.requestHeaders = requestHeaders;
            this.requestBody = requestBody;
            this.code = code;
            this.reason = reason;
            this.responseHeaders = responseHeaders;
            this.body = body;
        }

        /**
         * The "error" object of the answer, null when the answer has none.
         */
        private com.company.office365.outlook.gate.model.item.Error getError() {
            try {
                JsonElement answer = StringUtils.isEmpty(body) ? null : JsonParser.parseString(body);
                JsonElement error = Objects.nonNull(answer) && answer.isJsonObject() ? answer.getAsJsonObject().get(PARAM_ERROR) : null;
                return Objects.nonNull(error) && error.isJsonObject()
                        ? GSON.fromJson(error, com.company.office365.outlook.gate.model.item.Error.class) : null;
            } catch (JsonParseException e) {
                return null;
            }
        }
    }

    private static final class ServiceException extends GraphServiceException {

        private static final long serialVersionUID = -5517302846254745136L;

        private ServiceException(Answer answer, GraphErrorResponse error) {
            super(answer.method, answer.url, answer.requestHeaders, answer.requestBody, answer.code, answer.reason,
                    answer.responseHeaders, error, false);
        }
    }

    private static final class FatalServiceException extends GraphFatalServiceException {

        private static final long serialVersionUID = 3197563087021478251L;

        private FatalServiceException(Answer answer, GraphErrorResponse error) {
            super(answer.method, answer.url, answer.requestHeaders, answer.requestBody, answer.code, answer.reason,
                    answer.responseHeaders, error, false);
        }
    }
}
