/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.UUID;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: an error answer, written in the Graph shape
 * {"error":{"code","message","innerError"}} or in the SharePoint REST shape
 * {"error":{"code","message":{"lang","value"}}}.
 */
final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final String code;
    boolean graphOnly;

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** Always written in the Graph shape. */
    ApiError graph() {
        graphOnly = true;
        return this;
    }

    Resp toGraph() {
        ObjectNode root = Json.obj();
        ObjectNode error = root.putObject("error");
        error.put("code", code);
        error.put("message", getMessage());
        ObjectNode inner = error.putObject("innerError");
        inner.put("date", Instant.now().toString());
        inner.put("request-id", UUID.randomUUID().toString());
        inner.put("client-request-id", UUID.randomUUID().toString());
        return Resp.json(status, root);
    }

    Resp toSharePoint() {
        ObjectNode root = Json.obj();
        ObjectNode error = root.putObject("error");
        error.put("code", code);
        ObjectNode message = error.putObject("message");
        message.put("lang", "en-US");
        message.put("value", getMessage());
        return Resp.verbose(status, root);
    }
}
