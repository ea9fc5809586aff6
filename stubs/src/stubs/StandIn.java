/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: one HTTP server on loopback serving the
 * Microsoft Graph v1.0 API under {@code /v1.0}, the sign-in (token) endpoint under
 * {@code /login/{domain}/oauth2/v2.0/token}, the cookie sign-in under
 * {@code /_forms/default.aspx}, and the SharePoint REST API of every site at
 * {@code /sites/<site>[/<subsite>...]/_api/...}, all answered from an in-memory tenant loaded from
 * a JSON file.
 * <p>
 * Start: {@code java stubs.StandIn PORT TENANT_FILE} (port 0 takes a free port). Tests start it
 * in-process with {@link #start(int, Path)} and stop it with {@link #stop()}.
 */
public final class StandIn {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Tenant tenant;
    private final Auth auth;
    private final Graph graph;
    private final SpRest spRest;
    private final boolean log;

    private StandIn(HttpServer server, ExecutorService executor, Tenant tenant, boolean log) {
        this.server = server;
        this.executor = executor;
        this.tenant = tenant;
        this.auth = new Auth(tenant);
        this.graph = new Graph(tenant);
        this.spRest = new SpRest(tenant, auth);
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: stubs.StandIn PORT [TENANT_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0].trim());
        Path tenantFile = Path.of(args.length > 1 ? args[1].trim() : "stubs/tenant.json");
        StandIn standIn = start(port, tenantFile, Boolean.parseBoolean(System.getProperty("stubs.log", "true")));
        System.out.println("Stand-in for SharePoint Online and Microsoft Graph: " + standIn.baseUrl()
                + " (tenant " + tenantFile + ")");
        System.out.println("  office365.graph.url=" + standIn.baseUrl() + "/v1.0");
        System.out.println("  office365.login.url=" + standIn.baseUrl() + "/login");
        System.out.println("  sharepoint.site.url.template=http://%s:" + standIn.port());
    }

    /** Starts the stand-in on the loopback port (0 for a free one) with the tenant of the file. */
    public static StandIn start(int port, Path tenantFile) throws IOException {
        return start(port, tenantFile, Boolean.parseBoolean(System.getProperty("stubs.log", "false")));
    }

    private static StandIn start(int port, Path tenantFile, boolean log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        int actualPort = server.getAddress().getPort();
        Tenant tenant = TenantLoader.load(tenantFile, "http://" + Tenant.HOST + ":" + actualPort);
        ExecutorService executor = Executors.newFixedThreadPool(16, r -> {
            Thread thread = new Thread(r, "stand-in-" + actualPort);
            thread.setDaemon(true);
            return thread;
        });
        StandIn standIn = new StandIn(server, executor, tenant, log);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://localhost:PORT". */
    public String baseUrl() {
        return tenant.baseUrl;
    }

    private void handle(HttpExchange exchange) {
        Resp resp;
        Req req = null;
        boolean graphArea = exchange.getRequestURI().getRawPath().startsWith("/v1.0");
        try {
            req = Req.read(exchange);
            resp = route(req);
        } catch (ApiError e) {
            resp = graphArea || e.graphOnly ? e.toGraph() : e.toSharePoint();
        } catch (Exception e) {
            e.printStackTrace();
            ApiError error = new ApiError(500, "generalException", String.valueOf(e));
            resp = graphArea ? error.toGraph() : error.toSharePoint();
        }
        try {
            send(exchange, resp);
        } catch (IOException e) {
            // the client has gone
        } finally {
            exchange.close();
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + (req != null && !req.method.equals(exchange.getRequestMethod())
                    ? "(" + req.method + ")" : "") + " " + exchange.getRequestURI() + " -> " + resp.status);
        }
    }

    private Resp route(Req req) {
        String path = req.path;
        if (path.startsWith("/login/")) {
            return auth.token(req);
        }
        if (path.toLowerCase().endsWith("/_forms/default.aspx")) {
            return auth.cookieSignIn(req);
        }
        boolean graphPath = path.startsWith("/v1.0/") || path.equals("/v1.0");
        int api = path.toLowerCase().indexOf("/_api");
        // Only the Graph paths under /v1.0, the REST paths containing /_api, the token endpoint
        // and the forms sign-in page are answered; any other path, such as a site page or a file
        // URL, gets 404 here, whereas SharePoint serves pages and files at such URLs.
        if (!graphPath && api < 0) {
            throw new ApiError(404, "itemNotFound", "The resource \"" + path + "\" does not exist.");
        }
        req.actor = auth.check(req);
        if (req.actor == null) {
            throw graphPath
                    ? new ApiError(401, "InvalidAuthenticationToken", "Access token is empty or invalid.").graph()
                    : new ApiError(401, "-2147024891, System.UnauthorizedAccessException", "Access denied. You do not have permission to perform this action or access this resource.");
        }
        synchronized (tenant) {
            return graphPath ? graph.handle(req) : spRest.handle(req, path.substring(0, api), path.substring(api + 5));
        }
    }

    private static void send(HttpExchange exchange, Resp resp) throws IOException {
        resp.headers.forEach((name, values) -> values.forEach(v -> exchange.getResponseHeaders().add(name, v)));
        if (resp.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        }
        byte[] body = resp.body == null ? new byte[0] : resp.body;
        boolean noBody = body.length == 0 || resp.status == 204 || resp.status == 304
                || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
