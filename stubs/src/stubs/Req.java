/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: a request as read from the exchange, with
 * its decoded path and query, its body, and the method it stands for (a POST carrying
 * "X-HTTP-Method: MERGE" stands for MERGE).
 */
final class Req {

    private static final Pattern ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

    final HttpExchange exchange;
    final String method;
    final String path;
    final String rawPath;
    final String rawQuery;
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final byte[] body;
    Tenant.Actor actor;

    private Req(HttpExchange exchange, String method, String path, String rawPath, String rawQuery, byte[] body) {
        this.exchange = exchange;
        this.method = method;
        this.path = path;
        this.rawPath = rawPath;
        this.rawQuery = rawQuery;
        this.body = body;
    }

    static Req read(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String path = decode(rawPath, false);
        // a '?' sent encoded inside the path (outside a quoted name) still starts the query
        int q = -1;
        boolean quoted = false;
        for (int i = 0; i < path.length() && q < 0; i++) {
            if (path.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (path.charAt(i) == '?' && !quoted) {
                q = i;
            }
        }
        // An encoded '?' outside quotes is moved into the query here, whereas under HTTP an
        // escaped %3F in the path is an ordinary path character and does not start a query.
        if (q >= 0) {
            String inPath = path.substring(q + 1);
            path = path.substring(0, q);
            rawQuery = rawQuery == null ? inPath : inPath + "&" + rawQuery;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
        if (override != null && !override.isBlank() && method.equals("POST")) {
            method = override.trim().toUpperCase(Locale.ROOT);
        }
        if (method.equals("HEAD")) {
            method = "GET";
        }
        Req req = new Req(exchange, method, path, rawPath, rawQuery, body);
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                String name = decode(eq >= 0 ? part.substring(0, eq) : part, true);
                String value = eq >= 0 ? decode(part.substring(eq + 1), true) : "";
                req.query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return req;
    }

    /** Percent-decodes (UTF-8); in a query '+' also stands for a space. Malformed escapes stay. */
    static String decode(String s, boolean query) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && query) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Decodes again while escapes remain (values some clients encode twice). */
    static String decodeFully(String s) {
        String current = s;
        for (int i = 0; i < 2 && current != null && ESCAPE.matcher(current).find(); i++) {
            current = decode(current, false);
        }
        return current;
    }

    /** The first value of a query parameter; "$select" is also found as "select". */
    String param(String name) {
        List<String> values = params(name);
        return values.isEmpty() ? null : values.get(0);
    }

    List<String> params(String name) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            String key = e.getKey();
            if (key.equalsIgnoreCase(name) || (name.startsWith("$") && key.equalsIgnoreCase(name.substring(1)))) {
                result.addAll(e.getValue());
            }
        }
        return result;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    JsonNode json() {
        return Json.parse(body);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The fields of a form body. */
    Map<String, String> form() {
        Map<String, String> result = new LinkedHashMap<>();
        for (String part : bodyText().split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            result.put(decode(eq >= 0 ? part.substring(0, eq) : part, true), eq >= 0 ? decode(part.substring(eq + 1), true) : "");
        }
        return result;
    }
}
