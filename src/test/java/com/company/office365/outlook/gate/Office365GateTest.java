/*
 * Runs the Graph gate and the OAuth2 sign-in against an HttpServer on the loopback address, which
 * serves both the token endpoint and a sites endpoint. start binds the server, points the Spring
 * context's login and Graph URLs at it, and builds the context. createSession then makes a fresh
 * session for each test and zeroes the two shared request counters, which the server's handlers
 * raise and the tests read. The sites handler picks its answer from the bearer header and the
 * path, so each test chooses a 401, 503 or 404 by the path it asks for.
 */
package com.company.office365.outlook.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.util.Office365Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.http.GraphFatalServiceException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Site;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * The Graph gate and the sign-in against a small in-test peer: 5xx retries, error answers
 * and the token cache.
 */
class Office365GateTest {

    /**
     * Token answer template. The %d is filled from tokenRequests, so a test's first sign-in gets
     * token-1 and the next gets token-2, which lets tokenIsCachedUntilItExpires tell a cached
     * token from a fresh one; expires_in is 1 second.
     */
    private static final String TOKEN = "{\"token_type\":\"Bearer\",\"access_token\":\"token-%d\",\"expires_in\":1}";

    /**
     * Raised by the token handler on each request; static because the server's handlers are static
     * lambdas, and zeroed before each test in createSession.
     */
    private static final AtomicInteger tokenRequests = new AtomicInteger();
    /**
     * Raised once per 503 answer, so it counts the gate's attempts at the broken path.
     */
    private static final AtomicInteger brokenRequests = new AtomicInteger();

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;

    private SessionFactory<DaoFactory, GateFactory> session;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        // The path carries the same domain that createSession puts in the request, under the login
        // URL set below.
        server.createContext("/login/contoso/oauth2/v2.0/token",
                exchange -> answer(exchange, 200, String.format(TOKEN, tokenRequests.incrementAndGet())));
        server.createContext("/v1.0/sites", exchange -> {
            // A header that does not start with Bearer token- gets a 401, so a request without a
            // token from the token handler fails here instead of reaching the cases below.
            if (!exchange.getRequestHeaders().getFirst("Authorization").startsWith("Bearer token-")) {
                answer(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"no token\"}}");
            } else if (exchange.getRequestURI().getPath().endsWith("/broken")) {
                brokenRequests.incrementAndGet();
                answer(exchange, 503, "{\"error\":{\"code\":\"serviceNotAvailable\",\"message\":\"Busy\"}}");
            } else {
                // Any other path under sites answers 404 with itemNotFound, which
                // notFoundIsNoItemOrRaisedWithItsStatusAndError reads back.
                answer(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"Item not found\"}}");
            }
        });
        server.start();
        context = new AnnotationConfigApplicationContext();
        // addFirst puts these ahead of other sources, core.properties included, so the gate's URLs
        // reach the local server; the retry pause is set to 1 for the repeated 503 attempts.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "office365.graph.url", base + "/v1.0",
                "office365.login.url", base + "/login",
                "office365.graph.retry.pause", "1")));
        context.register(TestConfiguration.class, ApplicationContextProvider.class, OAuth2GateImpl.class);
        // refresh comes after the property source and the registrations, so the beans are built
        // with the test URLs.
        context.refresh();
    }

    @AfterAll
    static void stop() {
        // The context is closed before the server stops, while its beans can still reach the
        // server.
        context.close();
        server.stop(0);
    }

    @BeforeEach
    void createSession() {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        request.getOffice365Builder().setUsername("user").setPassword("secret").setDomain("contoso").setClientId("app");
        // The status listener does nothing; the tests check results, not status updates.
        session = new SessionFactory<>(request.build(), status -> { });
        GateFactory gateFactory = new GateFactory();
        gateFactory.setSessionFactory(session);
        // Session and gate factory are linked both ways before any gate is built from the session.
        session.setGateFactory(gateFactory);
        // The counters are shared static state, so zeroing them here gives each test counts that
        // start from zero.
        tokenRequests.set(0);
        brokenRequests.set(0);
    }

    @Test
    void internalErrorIsRetriedThenGivenUp() {
        GraphFatalServiceException e = assertThrows(GraphFatalServiceException.class,
                () -> new SiteGate(session).get(Office365Util.createCriteriaV1("sites/broken")));
        // The gate gives up with the fatal subtype and keeps the server's status.
        assertEquals(503, e.getResponseCode());
        // Three requests reached the broken path, so the gate makes three attempts in all on a 503
        // before raising.
        assertEquals(3, brokenRequests.get());
    }

    @Test
    void notFoundIsNoItemOrRaisedWithItsStatusAndError() {
        // get turns the 404 into null, while the iterator from bind raises it.
        assertNull(new SiteGate(session).get(Office365Util.createCriteriaV1("sites/missing")));
        GraphServiceException e = assertThrows(GraphServiceException.class,
                () -> new SiteGate(session).bind(Office365Util.createCriteriaV1("sites/missing")).next());
        assertEquals(404, e.getResponseCode());
        // The service error is parsed into the program's Error model, hence the cast to read its
        // code.
        assertEquals("itemNotFound", ((Error) e.getServiceError()).getCode());
        // A 404 is raised as the plain exception, unlike the 503 in
        // internalErrorIsRetriedThenGivenUp.
        assertFalse(e instanceof GraphFatalServiceException);
    }

    @Test
    void tokenIsCachedUntilItExpires() throws InterruptedException {
        OAuth2GateImpl gate = (OAuth2GateImpl) session.getGateFactory().getOAuth2Gate();
        String first = gate.authorizationToken(false, null, null);
        assertEquals(first, gate.authorizationToken(false, null, null));
        // The second call was served from the cache: only one token request was made.
        assertEquals(1, tokenRequests.get());
        // 1100 ms outlasts the token's 1-second expires_in.
        Thread.sleep(1100);
        assertNotEquals(first, gate.authorizationToken(false, null, null));
        assertEquals(2, tokenRequests.get());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the string length; a positive length sends a
        // body of exactly that size.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * A minimal concrete gate over Site, so that the tests can call get and bind of the abstract
     * base.
     */
    private static final class SiteGate extends AbstractOffice365Gate<Site> {

        private SiteGate(SessionFactory<?, ?> sessionFactory) {
            super(sessionFactory);
        }
    }

    // Registered by hand, not a @Configuration, so the program's component scan leaves it out.
    @PropertySource("classpath:com/company/core/core.properties")
    static class TestConfiguration {

        @Bean
        ObjectMapper objectMapper() {
            return new ObjectMapper();
        }
    }
}
