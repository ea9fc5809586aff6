/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: an answer to send.
 */
final class Resp {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, List<String>> headers = new LinkedHashMap<>();

    Resp(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Resp json(int status, JsonNode node) {
        return new Resp(status, "application/json;odata.metadata=minimal;charset=utf-8", Json.bytes(node));
    }

    /** SharePoint REST answer in the verbose OData shape. */
    static Resp verbose(int status, JsonNode node) {
        return new Resp(status, "application/json;odata=verbose;charset=utf-8", Json.bytes(node));
    }

    static Resp bytes(byte[] body, String contentType) {
        return new Resp(200, contentType, body);
    }

    static Resp noContent() {
        return new Resp(204, null, null);
    }

    Resp header(String name, String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        return this;
    }
}
