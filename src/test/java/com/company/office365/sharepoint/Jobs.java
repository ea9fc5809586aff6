package com.company.office365.sharepoint;

import com.company.core.Main;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Consumer;

import stubs.StandIn;

/**
 * Runs jobs as their user does: the start on a request file from examples/, against the stand-in
 * started in-process, with the repository in a temporary folder.
 */
final class Jobs {

    static final ObjectMapper JSON = new ObjectMapper();

    private Jobs() {
    }

    /**
     * Starts the stand-in on a free port and points the program's settings at it.
     */
    static StandIn startStandIn() throws IOException {
        StandIn standIn = StandIn.start(0, Path.of("stubs/tenant.json"));
        System.setProperty("office365.graph.url", standIn.baseUrl() + "/v1.0");
        System.setProperty("office365.login.url", standIn.baseUrl() + "/login");
        System.setProperty("sharepoint.site.url.template", "http://%s:" + standIn.port());
        return standIn;
    }

    /**
     * The final status and exit code of one run of the start.
     */
    record Result(int exitCode, JsonNode status) {
    }

    /**
     * Runs the example request, with its repository put in the given folder and the change applied.
     */
    static Result run(String example, Path repository, Consumer<ObjectNode> change) throws IOException {
        return run(example, repository, Map.of(), change);
    }

    /**
     * Runs the example request with its placeholders (such as POINT_ID) replaced by the given values.
     */
    static Result run(String example, Path repository, Map<String, String> values) throws IOException {
        return run(example, repository, values, request -> { });
    }

    private static Result run(String example, Path repository, Map<String, String> values, Consumer<ObjectNode> change)
            throws IOException {
        String text = Files.readString(Path.of("examples", example));
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace(value.getKey(), value.getValue());
        }
        ObjectNode request = (ObjectNode) JSON.readTree(text);
        request.put("repository", repository.toString());
        change.accept(request);
        Path file = Files.createTempFile(repository.getParent(), "request", ".json");
        Files.writeString(file, JSON.writeValueAsString(request));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exitCode = Main.run(new String[]{file.toString()}, new PrintStream(out, true, StandardCharsets.UTF_8), System.err);
        String[] lines = out.toString(StandardCharsets.UTF_8).trim().split("\n");
        return new Result(exitCode, JSON.readTree(lines[lines.length - 1]));
    }

    static Result run(String example, Path repository) throws IOException {
        return run(example, repository, request -> { });
    }

    /**
     * The first column of the first row the query gives on the repository's database.
     */
    static String query(Path repository, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + repository.resolve("repository"), "", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    /**
     * Sends a Microsoft Graph request to the stand-in with a token it issued, and gives the answer.
     */
    static JsonNode graph(StandIn standIn, String method, String path, String body) throws IOException, InterruptedException {
        String answer = send(standIn, method, "/v1.0/" + path, body);
        return answer.isEmpty() ? JSON.nullNode() : JSON.readTree(answer);
    }

    /**
     * Sends a request to the stand-in's SharePoint REST API (path from the host, URL-encoded) and gives the answer's text.
     */
    static String sharePoint(StandIn standIn, String method, String path, String body) throws IOException, InterruptedException {
        return send(standIn, method, path, body);
    }

    private static String send(StandIn standIn, String method, String path, String body) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        String token = JSON.readTree(client.send(HttpRequest.newBuilder(URI.create(standIn.baseUrl() + "/login/tenant/oauth2/v2.0/token"))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=test&client_secret=test"))
                .header("Content-Type", "application/x-www-form-urlencoded").build(),
                HttpResponse.BodyHandlers.ofString()).body()).get("access_token").asText();
        return client.send(HttpRequest.newBuilder(URI.create(standIn.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
