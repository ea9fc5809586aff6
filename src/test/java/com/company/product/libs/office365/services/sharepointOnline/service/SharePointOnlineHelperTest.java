/*
 * The helper's get is called against an HttpServer that answers every request with 403 and a
 * SharePoint-style error body, and the test checks that the resulting
 * SharePointOnlineServiceException carries both the status code and the server's message. The
 * Spring context is built before the test and closed after it, together with the server.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.core.ApplicationContextProvider;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.PropertySource;

/**
 * The SharePoint REST client against a small in-test peer: an error answer reaches the caller with
 * its status code.
 */
class SharePointOnlineHelperTest {

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port; base is read from the bound address
        // afterwards.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        // Requests to this path and to any path below it get the same 403 answer, whatever their
        // method.
        server.createContext("/sites/team/_api/web", exchange -> {
            byte[] body = "{\"error\":{\"message\":{\"value\":\"Access denied.\"}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The context is built only after the server has started; TestConfiguration adds nothing
        // except the properties from core.properties.
        context = new AnnotationConfigApplicationContext(TestConfiguration.class, ApplicationContextProvider.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop(0);
    }

    @Test
    void forbiddenIsRaisedWithItsStatusCode() {
        // Pair.of("fed", "rt") is passed as-is; the server never checks it, so any values give the
        // same 403 answer.
        SharePointOnlineServiceException e = assertThrows(SharePointOnlineServiceException.class,
                () -> new SharePointOnlineHelper().get(Pair.of("fed", "rt"), base + "/sites/team/_api/web", true, Boolean.FALSE));
        assertEquals(403, e.getStatusCode());
        assertTrue(e.getMessage().contains("Access denied."), e.getMessage());
    }

    // Registered by hand, not a @Configuration, so the program's component scan leaves it out.
    @PropertySource("classpath:com/company/core/core.properties")
    static class TestConfiguration {
    }
}
