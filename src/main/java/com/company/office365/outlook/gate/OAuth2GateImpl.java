/*
 * Gets OAuth2 bearer tokens for Microsoft 365 from the token endpoint of the request's tenant, and
 * keeps each one per grant and scope until it expires. authorizationToken picks the grant and the
 * scope, then reuses the kept token or calls signIn, which posts the sign-in form and reads the
 * token and its lifetime from the answer. hasPermission asks authorizationToken for the default
 * Graph token and reads the permissions named in its payload. The session factory must be set
 * before any call, because the grant choice, the form and the logging all read it. Each prototype
 * instance has its own token map.
 */
package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.OAuth2Gate;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Signs in to Microsoft 365 at the token endpoint of the request's tenant: with the password grant
 * from the request's user name and password, or with the client-credentials grant from its client
 * id and secret. Each token is kept, per resource and grant, until it expires.
 */
@Component
@Scope("prototype")
public class OAuth2GateImpl implements OAuth2Gate, SessionFactoryHolder<SessionFactory<?, ?>> {

    /**
     * Property with the root of the sign-in service; signIn joins it, the tenant domain and
     * TOKEN_PATH with "/".
     */
    private static final String LOGIN_URL_KEY = "office365.login.url";
    /**
     * Only the scheme and the authority of this URL are used, to build the default scope.
     */
    private static final String GRAPH_URL_KEY = "office365.graph.url";
    private static final String TOKEN_PATH = "oauth2/v2.0/token";
    private static final String SCOPE_SUFFIX = "/.default";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final String PARAM_ACCESS_TOKEN = "access_token";
    /**
     * Lifetime of the token in seconds, which MILLIS_IN_SECOND turns into milliseconds.
     */
    private static final String PARAM_EXPIRES_IN = "expires_in";
    private static final String CLAIM_ROLES = "roles";
    /**
     * Delegated scopes come as one space-separated string, while roles come as an array.
     */
    private static final String CLAIM_SCOPES = "scp";
    private static final long MILLIS_IN_SECOND = 1000L;

    /**
     * The tokens got, keyed by grant and scope.
     */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    /**
     * Source of the tenant domain, client id, credentials and log; it must be set before the first
     * token is asked for.
     */
    private SessionFactory<?, ?> sessionFactory;

    @Override
    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Synchronized, so one instance never runs two sign-ins at once and two callers with the same
     * key never both sign in.
     */
    @Override
    public synchronized String authorizationToken(boolean force, String resource, GrantType grantType) {
        // A given grant wins; otherwise an empty client secret selects the password grant, and any
        // other secret selects client credentials.
        GrantType grant = Objects.nonNull(grantType) ? grantType
                : StringUtils.isEmpty(SessionUtil.getClientSecret(sessionFactory)) ? GrantType.PASSWORD : GrantType.CLIENT_CREDENTIALS;
        String scope = getScope(resource);
        // The grant value is part of the key, so the same scope under two grants gets two tokens.
        String key = grant.getValue() + " " + scope;
        Token token = tokens.get(key);
        // A failed signIn throws before the put, so the token kept earlier stays in the map.
        if (force || Objects.isNull(token) || token.isExpired()) {
            token = signIn(grant, scope);
            tokens.put(key, token);
        }
        return BEARER_PREFIX + token.accessToken;
    }

    /**
     * Whether the Microsoft Graph token grants any of the permissions, as its "roles" (application
     * permissions) or "scp" (delegated scopes) claims name them.
     */
    public boolean hasPermission(String[] permissions) {
        // A null resource and a null grant select the Graph scope and the default grant, so this
        // call may sign in; a JWT splits into header, payload and signature.
        String[] tokenParts = SessionUtil.getJwtOnly(authorizationToken(false, null, null)).split("\\.");
        Set<String> granted = new HashSet<>();
        // With fewer than two parts nothing is granted, and the result is false.
        if (tokenParts.length > 1) {
            try {
                // The payload is base64url JSON; a bad encoding throws IllegalArgumentException,
                // which the catch below handles.
                JsonNode claims = ApplicationContextProvider.getObjectMapper().readTree(Base64.getUrlDecoder().decode(tokenParts[1]));
                // path gives a missing node when the claim is absent, and iterating over it adds
                // nothing.
                claims.path(CLAIM_ROLES).forEach(role -> granted.add(role.asText()));
                granted.addAll(Arrays.asList(claims.path(CLAIM_SCOPES).asText().split(" ")));
            } catch (IOException | IllegalArgumentException e) {
                // The check goes on with the permissions gathered before the failure.
                sessionFactory.warn("The claims of the access token cannot be read: {}", e.getMessage());
            }
        }
        // True when at least one requested permission was granted; an empty array gives false.
        return Arrays.stream(permissions).anyMatch(granted::contains);
    }

    /**
     * "{resource}/.default"; without a resource the scope of Microsoft Graph.
     */
    private String getScope(String resource) {
        String scopeResource = resource;
        if (Objects.isNull(scopeResource)) {
            URI graphUri = URI.create(ApplicationContextProvider.getRequiredProperty(GRAPH_URL_KEY));
            scopeResource = graphUri.getScheme() + "://" + graphUri.getRawAuthority();
        }
        // Only one trailing slash is removed.
        return (scopeResource.endsWith("/") ? scopeResource.substring(0, scopeResource.length() - 1) : scopeResource) + SCOPE_SUFFIX;
    }

    private Token signIn(GrantType grant, String scope) {
        String domain = sessionFactory.getRequest().getOffice365().getDomain();
        GateCriteria criteria = GateCriteria.create(String.join("/",
                ApplicationContextProvider.getRequiredProperty(LOGIN_URL_KEY), domain, TOKEN_PATH));
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", grant.getValue()));
        form.add(new BasicNameValuePair("client_id", sessionFactory.getRequest().getOffice365().getClientId()));
        // The password grant sends the user's name and password; client credentials send the
        // client secret instead.
        if (grant == GrantType.PASSWORD) {
            form.add(new BasicNameValuePair("username", SessionUtil.getUsername(sessionFactory)));
            form.add(new BasicNameValuePair("password", SessionUtil.getPassword(sessionFactory)));
        } else {
            form.add(new BasicNameValuePair("client_secret", SessionUtil.getClientSecret(sessionFactory)));
        }
        form.add(new BasicNameValuePair("scope", scope));
        HttpPost request = new HttpPost(criteria.getUri());
        request.setConfig(RestUtil.getRequestConfig(criteria));
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        sessionFactory.info("Getting an access token for scope \"{}\" (grant \"{}\") from domain \"{}\"...", scope, grant.getValue(), domain);
        // Expiry is counted from before the request is sent, so the token is dropped slightly
        // early rather than late.
        long requestTime = System.currentTimeMillis();
        try (CloseableHttpResponse response = RestUtil.getHttpClient(criteria).execute(request)) {
            String content = Objects.nonNull(response.getEntity()) ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            int status = response.getStatusLine().getStatusCode();
            // Any status outside 200 to 299 fails, and the answer's body goes into the message.
            if (status / 100 != 2) {
                throw CommonException.build("It is impossible to obtain an access token for scope \"%s\" from domain \"%s\": %d %s %s",
                        scope, domain, status, response.getStatusLine().getReasonPhrase(), content);
            }
            JsonNode answer = ApplicationContextProvider.getObjectMapper().readTree(content);
            // asText(null) gives null when the field is absent, so the empty check below also
            // covers a missing token.
            String accessToken = answer.path(PARAM_ACCESS_TOKEN).asText(null);
            if (StringUtils.isEmpty(accessToken)) {
                throw CommonException.build("The sign-in answer for scope \"%s\" has no access token", scope);
            }
            sessionFactory.info("An access token for scope \"{}\" has been got", scope);
            // expires_in 3600 gives requestTime + 3,600,000; a missing expires_in reads as 0, so
            // the token is already expired on the next call.
            return new Token(accessToken, requestTime + answer.path(PARAM_EXPIRES_IN).asLong() * MILLIS_IN_SECOND);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * Immutable, so a kept token is replaced and never changed.
     */
    private static final class Token {

        private final String accessToken;

        /**
         * Epoch milliseconds from which the token is no longer used.
         */
        private final long expiresAt;

        private Token(String accessToken, long expiresAt) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
        }

        private boolean isExpired() {
            // At exactly expiresAt the token already counts as expired.
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
