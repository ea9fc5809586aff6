/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: sign-in. The token endpoint issues a token
 * for any non-empty credentials (password grant: user name and password; client credentials:
 * client id and secret) and refuses empty ones with 401; the SharePoint cookie sign-in sets the
 * FedAuth and rtFa cookies for a non-empty login and password and refuses empty ones with 403.
 * Every other request must carry a token or cookies issued here, for one hour.
 */
final class Auth {

    private static final long LIFETIME_SECONDS = 3600;
    /**
     * Every token gets this same fixed list, whatever the app or user, unlike Microsoft Entra ID,
     * which puts in only the permissions granted to the app or consented to for the user.
     */
    private static final String[] PERMISSIONS = {"Sites.FullControl.All", "Sites.ReadWrite.All", "Files.ReadWrite.All",
            "User.ReadWrite.All", "Directory.ReadWrite.All", "AllSites.FullControl"};

    private static final class Session {
        final Tenant.Actor actor;
        final long expiresAt;
        final String rtFa;

        Session(Tenant.Actor actor, String rtFa) {
            this.actor = actor;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_SECONDS * 1000;
            this.rtFa = rtFa;
        }

        boolean valid() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private final Tenant tenant;
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> cookies = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Auth(Tenant tenant) {
        this.tenant = tenant;
    }

    /** POST /login/{domain}/oauth2/v2.0/token */
    Resp token(Req req) {
        if (!req.method.equals("POST")) {
            return oauthError(405, "invalid_request", "The token endpoint only accepts POST.");
        }
        Map<String, String> form = req.form();
        String grant = form.getOrDefault("grant_type", "");
        Tenant.Actor actor;
        if (grant.equals("password")) {
            if (empty(form.get("username")) || empty(form.get("password"))) {
                return oauthError(401, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
            }
            actor = new Tenant.Actor(form.get("username").trim(), form.get("client_id"));
        } else if (grant.equals("client_credentials")) {
            if (empty(form.get("client_id")) || empty(form.get("client_secret"))) {
                return oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
            }
            actor = new Tenant.Actor(null, form.get("client_id").trim());
        } else {
            return oauthError(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grant + "'.");
        }
        String scope = form.getOrDefault("scope", tenant.baseUrl + "/.default");
        String token = jwt(actor, scope, req.path);
        tokens.put(token, new Session(actor, null));
        ObjectNode answer = Json.obj();
        answer.put("token_type", "Bearer");
        answer.put("scope", scope);
        answer.put("expires_in", LIFETIME_SECONDS);
        answer.put("ext_expires_in", LIFETIME_SECONDS);
        answer.put("access_token", token);
        return Resp.json(200, answer);
    }

    /** POST {site host}/_forms/default.aspx?wa=wsignin1.0 with the form fields login and passwd. */
    Resp cookieSignIn(Req req) {
        Map<String, String> form = req.form();
        if (!req.method.equals("POST") || empty(form.get("login")) || empty(form.get("passwd"))) {
            return new Resp(403, "text/html; charset=utf-8", StandIn.utf8("<html><body>403 FORBIDDEN</body></html>"));
        }
        String fedAuth = randomToken(96);
        String rtFa = randomToken(64);
        cookies.put(fedAuth, new Session(new Tenant.Actor(form.get("login").trim(), null), rtFa));
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(LIFETIME_SECONDS));
        return new Resp(200, "text/html; charset=utf-8", StandIn.utf8("<html><body>Signed in.</body></html>"))
                .header("Set-Cookie", "FedAuth=" + fedAuth + "; expires=" + expires + "; path=/; HttpOnly")
                .header("Set-Cookie", "rtFa=" + rtFa + "; expires=" + expires + "; path=/; HttpOnly");
    }

    /** The sender of a request with a valid token or valid cookies, else null. */
    Tenant.Actor check(Req req) {
        String authorization = req.header("Authorization");
        if (authorization != null) {
            String token = authorization.trim();
            if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = token.substring(7).trim();
            }
            Session s = tokens.get(token);
            if (s != null && s.valid()) {
                return s.actor;
            }
        }
        String cookie = req.header("Cookie");
        if (cookie != null) {
            String fedAuth = null;
            String rtFa = null;
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (name.equals("FedAuth")) {
                    fedAuth = value;
                } else if (name.equals("rtFa")) {
                    rtFa = value;
                }
            }
            Session s = fedAuth == null ? null : cookies.get(fedAuth);
            if (s != null && s.valid() && s.rtFa.equals(rtFa)) {
                return s.actor;
            }
        }
        return null;
    }

    private Resp oauthError(int status, String error, String description) {
        ObjectNode answer = Json.obj();
        answer.put("error", error);
        answer.put("error_description", description);
        // In this stub, error_codes is always an empty array, while Microsoft Entra ID lists the
        // numeric AADSTS codes of the error there.
        answer.putArray("error_codes");
        answer.put("timestamp", java.time.Instant.now().toString());
        return Resp.json(status, answer);
    }

    /** A JWT-shaped token (unsigned) whose claims name the tenant, the audience and the permissions. */
    private String jwt(Tenant.Actor actor, String scope, String path) {
        long now = System.currentTimeMillis() / 1000;
        String audience = scope.endsWith("/.default") ? scope.substring(0, scope.length() - "/.default".length()) : scope;
        ObjectNode header = Json.obj();
        header.put("typ", "JWT");
        header.put("alg", "none");
        ObjectNode claims = Json.obj();
        claims.put("aud", audience);
        claims.put("iss", tenant.baseUrl + path.replace("/oauth2/v2.0/token", "/"));
        claims.put("iat", now);
        claims.put("nbf", now);
        claims.put("exp", now + LIFETIME_SECONDS);
        claims.put("tid", tenant.tenantId);
        claims.put("appid", actor.appId == null ? "" : actor.appId);
        if (actor.isApp()) {
            ArrayNode roles = claims.putArray("roles");
            for (String p : PERMISSIONS) {
                roles.add(p);
            }
        } else {
            claims.put("upn", actor.upn);
            claims.put("unique_name", actor.upn);
            claims.put("scp", String.join(" ", PERMISSIONS));
        }
        claims.put("jti", randomToken(16));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(Json.bytes(header)) + "." + b64.encodeToString(Json.bytes(claims)) + "."
                + b64.encodeToString(randomToken(32).getBytes(StandardCharsets.US_ASCII));
    }

    private String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
