/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: the SharePoint REST API ({@code _api}) of
 * every web at its own URL, answering in the verbose OData shape ({"d":{...}} and
 * {"d":{"results":[...]}}). The web and its lists (by GUID and by title), fields (read, create,
 * update through MERGE), items (read by id and by GUID, create, MERGE, delete), attachments,
 * comments, views and view fields, folders and files of libraries, site users, site groups and
 * their users, role assignments and definitions, ensureuser, the user information list, role
 * inheritance, sub-site creation (webinfos/add), site creation (SPSiteManager/create and status)
 * and contextinfo (the X-RequestDigest).
 */
final class SpRest {

    private static final String E_ARGUMENT = "-2147024809, System.ArgumentException";
    private static final String E_NOT_FOUND = "-2147024894, System.IO.FileNotFoundException";
    private static final String E_SP = "-2146232832, Microsoft.SharePoint.SPException";
    private static final String E_QUERY = "-1, Microsoft.SharePoint.Client.InvalidClientQueryException";

    private final Tenant t;
    private final Auth auth;

    SpRest(Tenant tenant, Auth auth) {
        this.t = tenant;
        this.auth = auth;
    }

    /** One segment of an _api path: its name and the text inside its parentheses (null without). */
    static final class Seg {
        final String name;
        final String arg;

        Seg(String name, String arg) {
            this.name = name;
            this.arg = arg;
        }

        String lower() {
            return name.toLowerCase(Locale.ROOT);
        }

        /** The single argument: guid'x', 'x' (with '' for a quote) or a bare value. */
        String value() {
            if (arg == null) {
                return null;
            }
            String a = arg.trim();
            if (a.toLowerCase(Locale.ROOT).startsWith("guid'")) {
                a = a.substring(4);
            }
            if (a.contains("=") && !a.startsWith("'")) {
                Map<String, String> m = args();
                return m.isEmpty() ? a : m.values().iterator().next();
            }
            return unquote(a);
        }

        /** Named arguments: key=value pairs, keys in lower case. */
        Map<String, String> args() {
            Map<String, String> m = new LinkedHashMap<>();
            if (arg == null) {
                return m;
            }
            for (String part : splitOutsideQuotes(arg, ',')) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    m.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), unquote(part.substring(eq + 1).trim()));
                }
            }
            return m;
        }

        static String unquote(String a) {
            String v = a;
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            return Req.decodeFully(v);
        }
    }

    static List<String> splitOutsideQuotes(String s, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
            if (c == separator && !quoted && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    static List<Seg> segments(String apiPath) {
        List<Seg> result = new ArrayList<>();
        for (String raw : splitOutsideQuotes(apiPath, '/')) {
            if (raw.isEmpty()) {
                continue;
            }
            int open = -1;
            boolean quoted = false;
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (c == '(' && !quoted) {
                    open = i;
                    break;
                }
            }
            if (open < 0) {
                result.add(new Seg(raw, null));
            } else {
                int close = raw.lastIndexOf(')');
                result.add(new Seg(raw.substring(0, open), raw.substring(open + 1, close > open ? close : raw.length())));
            }
        }
        return result;
    }

    // ================================================================== dispatch

    Resp handle(Req r, String webPath, String apiPath) {
        List<Seg> segs = segments(apiPath);
        Tenant.Web w = webPath.isEmpty() ? null : t.webByPath(webPath);
        if (segs.isEmpty()) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        String first = segs.get(0).lower();
        if (first.equals("contextinfo")) {
            return contextInfo(r, w, webPath);
        }
        if (first.equals("spsitemanager")) {
            return siteManager(r, segs);
        }
        if (w == null) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        switch (first) {
            case "web":
                return web(r, w, segs.subList(1, segs.size()));
            case "site":
                return site(r, w);
            default:
                throw badSegment(segs.get(0));
        }
    }

    private static ApiError badSegment(Seg s) {
        return new ApiError(400, E_QUERY, "Cannot find resource for the request " + s.name + ".");
    }

    private static void require(Req r, String... methods) {
        for (String m : methods) {
            if (r.method.equals(m)) {
                return;
            }
        }
        throw new ApiError(405, E_QUERY, "The HTTP method '" + r.method + "' cannot be used for this request.");
    }

    private static ObjectNode d(JsonNode value) {
        ObjectNode root = Json.obj();
        root.set("d", value);
        return root;
    }

    private static ObjectNode results(List<? extends JsonNode> values) {
        ObjectNode inner = Json.obj();
        ArrayNode a = inner.putArray("results");
        values.forEach(a::add);
        return d(inner);
    }

    private static ObjectNode md(String uri, String type) {
        ObjectNode m = Json.obj();
        m.put("id", uri);
        m.put("uri", uri);
        m.put("type", type);
        return m;
    }

    private static ObjectNode deferred(String uri) {
        ObjectNode o = Json.obj();
        o.putObject("__deferred").put("uri", uri);
        return o;
    }

    private String api(Tenant.Web w) {
        return t.webUrl(w) + "/_api/Web";
    }

    // ================================================================== contextinfo, site creation

    private Resp contextInfo(Req r, Tenant.Web w, String webPath) {
        require(r, "POST");
        if (w == null && !webPath.isEmpty()) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        ObjectNode info = Json.obj();
        info.set("__metadata", typeOnly("SP.ContextWebInformation"));
        info.put("FormDigestTimeoutSeconds", 1800);
        info.put("FormDigestValue", "0x" + Tenant.guidFrom(r.path + System.nanoTime()).replace("-", "").toUpperCase(Locale.ROOT)
                + "," + Instant.now().toString());
        // The library version is a fixed string in this stub, while SharePoint reports the version
        // of the farm that serves the request.
        info.put("LibraryVersion", "16.0.25000.12002");
        info.put("SiteFullUrl", w == null ? t.baseUrl : t.webUrl(w.coll.root));
        info.put("WebFullUrl", w == null ? t.baseUrl : t.webUrl(w));
        ObjectNode root = Json.obj();
        root.set("GetContextWebInformation", info);
        return Resp.verbose(200, d(root));
    }

    private static ObjectNode typeOnly(String type) {
        ObjectNode m = Json.obj();
        m.put("type", type);
        return m;
    }

    private Resp siteManager(Req r, List<Seg> segs) {
        String op = segs.size() > 1 ? segs.get(1).lower() : "";
        if (op.equals("create")) {
            require(r, "POST");
            JsonNode b = r.json();
            JsonNode req = b.has("request") ? b.get("request") : b;
            String url = Fields.text(req, "Url");
            if (url == null || url.isBlank()) {
                throw new ApiError(400, E_ARGUMENT, "The site URL must be given.");
            }
            String path = java.net.URI.create(url.trim()).getPath();
            // Only a path of the form /sites/<name> is accepted. Any other path, including a
            // /teams/ path that SharePoint also takes, gets SiteStatus 3 and no site is made.
            if (path == null || !path.toLowerCase(Locale.ROOT).startsWith("/sites/") || path.substring(7).contains("/")) {
                return Resp.verbose(200, creation(null, 3, url));
            }
            Tenant.Web existing = t.webByPath(path);
            if (existing != null) {
                return Resp.verbose(200, creation(existing.coll.id, 3, url));
            }
            String template = req.hasNonNull("WebTemplate") ? req.get("WebTemplate").asText() : "STS#3";
            String[] tc = template.split("#");
            int lcid = req.path("Lcid").asInt(1033);
            Tenant.DirUser owner = null;
            String ownerText = Fields.text(req, "Owner");
            if (ownerText != null) {
                owner = t.dirUser(ownerText.substring(ownerText.lastIndexOf('|') + 1));
            }
            if (owner == null && r.actor != null && !r.actor.isApp()) {
                owner = t.dirUser(r.actor.upn);
            }
            Instant now = Tenant.now();
            Tenant.SiteColl c = t.createCollection(t.newGuid(), t.newGuid(), path, Fields.text(req, "Title"),
                    Fields.text(req, "Description"), tc[0], tc.length > 1 ? parseInt(tc[1], 0) : 0, lcid, owner, now);
            Tenant.SiteUser admin = owner == null ? null : t.ensureSiteUser(c, owner);
            t.addDefaultGroups(c.root, admin);
            t.createList(c.root, t.newGuid(), "Shared Documents", "Documents", "", "documentLibrary", r.actor, now);
            // Creation finishes within this call, so the answer is SiteStatus 2 at once.
            // SharePoint can answer 1 (provisioning) while a new site is still being set up.
            return Resp.verbose(200, creation(c.id, 2, t.webUrl(c.root)));
        }
        if (op.equals("status")) {
            require(r, "GET");
            String url = r.param("url");
            if (url == null && segs.get(1).arg != null) {
                url = segs.get(1).args().getOrDefault("url", segs.get(1).value());
            }
            url = url == null ? "" : Seg.unquote(url.trim());
            Tenant.Web w = url.isEmpty() ? null : t.webByPath(java.net.URI.create(url).getPath());
            ObjectNode status = Json.obj();
            status.set("__metadata", typeOnly("Microsoft.SharePoint.Portal.SPSiteCreationResponse"));
            status.put("SiteId", w == null ? "00000000-0000-0000-0000-000000000000" : w.coll.id);
            // Status here is only 0 or 2, where SharePoint may also report 1 (provisioning) or 3
            // (error).
            status.put("SiteStatus", w == null ? 0 : 2);
            status.put("SiteUrl", w == null ? "" : t.webUrl(w));
            ObjectNode root = Json.obj();
            root.set("Status", status);
            return Resp.verbose(200, d(root));
        }
        if (op.equals("delete")) {
            require(r, "POST");
            String siteId = Fields.text(r.json(), "siteId");
            for (Tenant.SiteColl c : t.collections) {
                if (c.id.equalsIgnoreCase(siteId == null ? "" : siteId)) {
                    t.deleteWeb(c.root);
                    return new Resp(200, null, new byte[0]);
                }
            }
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        throw new ApiError(400, E_QUERY, "Cannot find resource for the request SPSiteManager/" + op + ".");
    }

    private ObjectNode creation(String siteId, int status, String url) {
        ObjectNode create = Json.obj();
        create.set("__metadata", typeOnly("Microsoft.SharePoint.Portal.SPSiteCreationResponse"));
        create.put("SiteId", siteId == null ? "00000000-0000-0000-0000-000000000000" : siteId);
        create.put("SiteStatus", status);
        create.put("SiteUrl", status == 2 ? url : "");
        ObjectNode root = Json.obj();
        root.set("Create", create);
        return d(root);
    }

    private static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only Id, ServerRelativeUrl and Url are set on the site object here. SharePoint's SP.Site
     * carries many more properties, so a client that reads any other one finds it absent.
     */
    private Resp site(Req r, Tenant.Web w) {
        require(r, "GET");
        ObjectNode o = Json.obj();
        o.set("__metadata", md(t.webUrl(w) + "/_api/site", "SP.Site"));
        o.put("Id", w.coll.id);
        o.put("ServerRelativeUrl", w.coll.root.path);
        o.put("Url", t.webUrl(w.coll.root));
        return Resp.verbose(200, d(o));
    }

    // ================================================================== web

    private Resp web(Req r, Tenant.Web w, List<Seg> rest) {
        if (rest.isEmpty()) {
            if (r.method.equals("DELETE") && w.parent != null) {
                t.deleteWeb(w);
                return new Resp(200, null, new byte[0]);
            }
            require(r, "GET");
            return Resp.verbose(200, d(webInfo(w)));
        }
        Seg s0 = rest.get(0);
        List<Seg> after = rest.subList(1, rest.size());
        switch (s0.lower()) {
            case "lists":
                return lists(r, w, s0, after);
            case "getlist": {
                Tenant.SpList l = t.listByServerRelativeUrl(s0.value());
                if (l == null) {
                    throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
                }
                return list(r, l, after);
            }
            case "getfolderbyserverrelativeurl":
            case "getfolderbyserverrelativepath":
                return folder(r, w, folderPath(w, s0), after);
            case "getfilebyserverrelativeurl":
            case "getfilebyserverrelativepath":
                return file(r, w, folderPath(w, s0), after);
            case "siteusers":
                return siteUsers(r, w, s0, after);
            case "getuserbyid": {
                require(r, "GET");
                Tenant.SiteUser u = t.siteUser(w.coll, parseInt(s0.value(), -1));
                if (u == null) {
                    throw new ApiError(404, E_SP, "User cannot be found.");
                }
                return Resp.verbose(200, d(user(w, u)));
            }
            case "currentuser": {
                require(r, "GET");
                return Resp.verbose(200, d(user(w, t.actorSiteUser(w.coll, r.actor))));
            }
            case "siteuserinfolist":
                return userInfoList(r, w, after);
            case "sitegroups":
                return siteGroups(r, w, s0, after);
            case "roleassignments":
                return roleAssignments(r, w, after);
            case "roledefinitions": {
                require(r, "GET");
                List<JsonNode> defs = new ArrayList<>();
                for (Object[] def : Tenant.ROLE_DEFINITIONS) {
                    defs.add(roleDefinition(w, (Integer) def[0]));
                }
                return Resp.verbose(200, results(defs));
            }
            case "breakroleinheritance": {
                require(r, "POST");
                Map<String, String> args = s0.args();
                // Only copyRoleAssignments is read. clearSubscopes, the second argument SharePoint
                // takes, is ignored.
                boolean copy = !"false".equalsIgnoreCase(args.getOrDefault("copyroleassignments", "true"));
                breakInheritance(w, copy);
                ObjectNode o = Json.obj();
                o.putNull("BreakRoleInheritance");
                return Resp.verbose(200, d(o));
            }
            case "resetroleinheritance": {
                require(r, "POST");
                if (w.parent != null) {
                    w.uniquePerms = false;
                    w.roleAssignments.clear();
                }
                ObjectNode o = Json.obj();
                o.putNull("ResetRoleInheritance");
                return Resp.verbose(200, d(o));
            }
            case "ensureuser":
                return ensureUser(r, w, s0);
            case "webinfos":
                if (!after.isEmpty() && after.get(0).lower().equals("add")) {
                    return addSubweb(r, w);
                }
                require(r, "GET");
                return subwebs(w);
            // Web/Webs gives SP.WebInformation entries here, the same as WebInfos, whereas
            // SharePoint answers Web/Webs with SP.Web objects.
            case "webs":
                require(r, "GET");
                return subwebs(w);
            default:
                throw badSegment(s0);
        }
    }

    private ObjectNode webInfo(Tenant.Web w) {
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(w), "SP.Web"));
        // AllowRssFeeds, IsMultilingual, UIVersion and the master page URLs are fixed values in
        // this stub rather than settings kept per web as in SharePoint.
        o.put("AllowRssFeeds", true);
        o.put("Configuration", w.configuration);
        o.put("Created", w.created.toString());
        o.put("CustomMasterUrl", w.path + "/_catalogs/masterpage/seattle.master");
        o.put("Description", w.description);
        o.put("HasUniqueRoleAssignments", w.uniquePerms);
        o.put("Id", w.id);
        o.put("IsMultilingual", true);
        o.put("Language", w.language);
        o.put("LastItemModifiedDate", w.modified.toString());
        o.put("MasterUrl", w.path + "/_catalogs/masterpage/seattle.master");
        o.put("ServerRelativeUrl", w.path);
        o.putNull("SiteLogoUrl");
        o.put("Title", w.title);
        o.put("UIVersion", 15);
        o.put("Url", t.webUrl(w));
        o.put("WebTemplate", w.template);
        o.put("WelcomePage", "SitePages/Home.aspx");
        return o;
    }

    private Resp subwebs(Tenant.Web w) {
        List<JsonNode> all = new ArrayList<>();
        for (Tenant.Web s : w.subwebs) {
            all.add(webInformation(s));
        }
        return Resp.verbose(200, results(all));
    }

    private ObjectNode webInformation(Tenant.Web s) {
        ObjectNode o = Json.obj();
        o.set("__metadata", md(t.webUrl(s.parent) + "/_api/web/webinfos(guid'" + s.id + "')", "SP.WebInformation"));
        o.put("Configuration", s.configuration);
        o.put("Created", s.created.toString());
        o.put("Description", s.description);
        o.put("Id", s.id);
        o.put("Language", s.language);
        o.put("LastItemModifiedDate", s.modified.toString());
        o.put("ServerRelativeUrl", s.path);
        o.put("Title", s.title);
        o.put("WebTemplate", s.template);
        // WebTemplateId is fixed at 1 whatever the template, while SharePoint gives the numeric ID
        // of the web's own template.
        o.put("WebTemplateId", 1);
        return o;
    }

    private Resp addSubweb(Req r, Tenant.Web parent) {
        require(r, "POST");
        JsonNode b = r.json();
        JsonNode p = b.has("parameters") ? b.get("parameters") : b;
        String leaf = Fields.text(p, "Url");
        if (leaf == null || leaf.isBlank() || leaf.contains("/")) {
            throw new ApiError(400, E_ARGUMENT, "The URL of the new site is not valid.");
        }
        if (t.webByPath(parent.path + "/" + leaf) != null) {
            throw new ApiError(400, E_SP, "A site already exists at URL \"" + t.webUrl(parent) + "/" + leaf + "\".");
        }
        String template = p.hasNonNull("WebTemplate") ? p.get("WebTemplate").asText() : "STS#0";
        String[] tc = template.split("#");
        Instant now = Tenant.now();
        Tenant.Web s = t.createSubweb(parent, leaf, t.newGuid(), p.hasNonNull("Title") ? p.get("Title").asText() : leaf,
                Fields.text(p, "Description"), tc[0], tc.length > 1 ? parseInt(tc[1], 0) : 0, p.path("Language").asInt(1033),
                p.path("UseUniquePermissions").asBoolean(false), now);
        t.createList(s, t.newGuid(), "Shared Documents", "Documents", "", "documentLibrary", r.actor, now);
        return Resp.verbose(200, d(webInformation(s)));
    }

    // ================================================================== lists

    private Resp lists(Req r, Tenant.Web w, Seg s0, List<Seg> after) {
        if (s0.arg != null && !s0.arg.isEmpty()) {
            return list(r, w, listById(w, s0.value()), after);
        }
        if (!after.isEmpty()) {
            Seg s1 = after.get(0);
            if (s1.lower().equals("getbytitle")) {
                return list(r, w, listByTitle(w, s1.value()), after.subList(1, after.size()));
            }
            if (s1.lower().equals("getbyid")) {
                return list(r, w, listById(w, s1.value()), after.subList(1, after.size()));
            }
            throw badSegment(s1);
        }
        // A POST to Lists gives 405 here, while SharePoint creates a list from such a request;
        // only a GET of the collection is answered.
        require(r, "GET");
        List<JsonNode> all = new ArrayList<>();
        for (Tenant.SpList l : w.lists) {
            all.add(spList(l));
        }
        return Resp.verbose(200, results(all));
    }

    private Tenant.SpList listById(Tenant.Web w, String id) {
        Tenant.SpList l = t.listById(w, id);
        if (l == null) {
            throw new ApiError(404, E_ARGUMENT, "List does not exist.\n\nThe page you selected contains a list that does not exist.  It may have been deleted by another user.");
        }
        return l;
    }

    private Tenant.SpList listByTitle(Tenant.Web w, String title) {
        Tenant.SpList l = t.listByTitle(w, title);
        if (l == null && title.contains("''")) {
            l = t.listByTitle(w, title.replace("''", "'"));
        }
        if (l == null) {
            throw new ApiError(404, "-1, System.ArgumentException", "List '" + title + "' does not exist at site with URL '"
                    + t.webUrl(w) + "'.");
        }
        return l;
    }

    private Resp list(Req r, Tenant.SpList l, List<Seg> after) {
        return list(r, l.web, l, after);
    }

    private Resp list(Req r, Tenant.Web w, Tenant.SpList l, List<Seg> rest) {
        if (rest.isEmpty()) {
            require(r, "GET");
            return Resp.verbose(200, d(spList(l)));
        }
        Seg s0 = rest.get(0);
        List<Seg> after = rest.subList(1, rest.size());
        switch (s0.lower()) {
            case "fields":
                return fields(r, l, s0, after);
            case "items":
                return items(r, l, s0, after);
            case "getitembyid":
                return item(r, l, itemOf(l, s0.value()), after);
            case "views":
                return views(r, l, s0, after);
            case "rootfolder":
                require(r, "GET");
                return Resp.verbose(200, d(spFolderOfList(l)));
            default:
                throw badSegment(s0);
        }
    }

    private ObjectNode spList(Tenant.SpList l) {
        String uri = api(l.web) + "/Lists(guid'" + l.id + "')";
        ObjectNode o = Json.obj();
        ObjectNode m = md(uri, "SP.List");
        m.put("etag", "\"" + (l.fields.size() + l.items.size()) + "\"");
        o.set("__metadata", m);
        o.set("Fields", deferred(uri + "/Fields"));
        o.set("Items", deferred(uri + "/Items"));
        o.set("RootFolder", deferred(uri + "/RootFolder"));
        o.set("Views", deferred(uri + "/Views"));
        // AllowContentTypes and ContentTypesEnabled are the same fixed values for every list here,
        // while SharePoint keeps them per list.
        o.put("AllowContentTypes", true);
        o.put("BaseTemplate", l.baseTemplate);
        o.put("BaseType", l.isLibrary() ? 1 : 0);
        o.put("ContentTypesEnabled", false);
        o.put("Created", l.created.toString());
        o.put("Description", l.description);
        o.put("EnableAttachments", !l.isLibrary());
        o.put("EnableFolderCreation", l.isLibrary());
        o.put("EnableVersioning", l.isLibrary());
        o.put("EntityTypeName", l.entityTypeName());
        o.put("Hidden", l.hidden);
        o.put("Id", l.id);
        o.put("ItemCount", l.items.size());
        // LastItemDeletedDate is the list's creation time in this stub and does not move when
        // items are deleted, unlike SharePoint.
        o.put("LastItemDeletedDate", l.created.toString());
        o.put("LastItemModifiedDate", l.modified.toString());
        o.put("ListItemEntityTypeFullName", l.itemEntityType());
        o.put("ParentWebUrl", l.web.path);
        o.put("Title", l.title);
        return o;
    }

    // ================================================================== fields

    private Resp fields(Req r, Tenant.SpList l, Seg s0, List<Seg> after) {
        Tenant.Field f = null;
        if (s0.arg != null && !s0.arg.isEmpty()) {
            f = l.fieldById(s0.value());
        } else if (!after.isEmpty()) {
            Seg s1 = after.get(0);
            String key = s1.value();
            switch (s1.lower()) {
                case "getbyid":
                    f = l.fieldById(key);
                    break;
                case "getbyinternalnameortitle":
                case "getbytitle":
                    f = l.field(key);
                    if (f == null) {
                        for (Tenant.Field x : l.fields) {
                            if (x.title.equalsIgnoreCase(key)) {
                                f = x;
                            }
                        }
                    }
                    break;
                default:
                    throw badSegment(s1);
            }
            if (f == null) {
                throw new ApiError(400, E_ARGUMENT, "Column '" + key + "' does not exist. It may have been deleted by another user.");
            }
        } else {
            if (r.method.equals("POST")) {
                return createField(r, l);
            }
            require(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.Field x : l.fields) {
                all.add(Fields.spField(t, l, x));
            }
            return Resp.verbose(200, results(all));
        }
        if (f == null) {
            throw new ApiError(404, E_ARGUMENT, "Invalid field name. {" + s0.value() + "}");
        }
        switch (r.method) {
            case "GET":
                return Resp.verbose(200, d(Fields.spField(t, l, f)));
            case "MERGE":
            case "PATCH":
            case "PUT":
                updateField(f, r.json());
                l.modified = Tenant.now();
                return Resp.noContent();
            case "DELETE":
                if (f.builtIn) {
                    throw new ApiError(400, E_SP, "You cannot delete a hidden column.");
                }
                l.fields.remove(f);
                for (Tenant.ContentType ct : l.contentTypes) {
                    ct.fieldIds.remove(f.id);
                }
                for (Tenant.View v : l.views) {
                    v.fields.remove(f.internalName);
                }
                return new Resp(200, null, new byte[0]);
            default:
                throw new ApiError(405, E_QUERY, "The HTTP method '" + r.method + "' cannot be used for this request.");
        }
    }

    private void updateField(Tenant.Field f, JsonNode b) {
        if (b.hasNonNull("Title")) {
            f.title = b.get("Title").asText();
        }
        if (b.hasNonNull("Description")) {
            f.description = b.get("Description").asText();
        }
        if (b.hasNonNull("Group")) {
            f.group = b.get("Group").asText();
        }
        if (b.has("Hidden")) {
            f.hidden = b.get("Hidden").asBoolean();
        }
        if (b.has("Required")) {
            f.required = b.get("Required").asBoolean();
        }
        if (b.has("Indexed")) {
            f.indexed = b.get("Indexed").asBoolean();
        }
        if (b.has("EnforceUniqueValues")) {
            f.enforceUnique = b.get("EnforceUniqueValues").asBoolean();
        }
        if (b.has("DefaultValue")) {
            f.defaultValue = b.get("DefaultValue").isNull() ? null : b.get("DefaultValue").asText();
        }
        if (b.path("Choices").path("results").isArray()) {
            f.choices.clear();
            b.get("Choices").get("results").forEach(c -> f.choices.add(c.asText()));
        }
    }

    private Resp createField(Req r, Tenant.SpList l) {
        JsonNode b = r.json();
        Tenant.Field f = Fields.fromSpField(b);
        if (f == null) {
            throw new ApiError(400, E_SP, "Invalid field type.");
        }
        if (f.title == null || f.title.isBlank()) {
            throw new ApiError(400, E_ARGUMENT, "The title of a field must be given.");
        }
        if (f.kind.equals("lookup") && (f.lookupListId == null || t.listById(l.web, f.lookupListId) == null)) {
            throw new ApiError(400, E_ARGUMENT, "Value does not fall within the expected range.");
        }
        String internal = Tenant.encodeName(f.title);
        if (internal.length() > 32) {
            internal = internal.substring(0, 32);
        }
        f.internalName = internal;
        t.addField(l, f);
        if (f.kind.equals("location")) {
            t.addLocationParts(l, f);
        }
        return Resp.verbose(201, d(Fields.spField(t, l, f)));
    }

    // ================================================================== items

    private Resp items(Req r, Tenant.SpList l, Seg s0, List<Seg> after) {
        if (s0.arg != null && !s0.arg.isEmpty()) {
            return item(r, l, itemOf(l, s0.value()), after);
        }
        if (!after.isEmpty() && after.get(0).lower().equals("getbyid")) {
            return item(r, l, itemOf(l, after.get(0).value()), after.subList(1, after.size()));
        }
        if (!after.isEmpty()) {
            throw badSegment(after.get(0));
        }
        if (r.method.equals("POST")) {
            return createItem(r, l);
        }
        // All matching items come back in one response. $top, $select, $orderby and paging are not
        // read and no __next link is given, whereas SharePoint honours them and pages at 100 items
        // by default.
        require(r, "GET");
        // $expand is honoured only for AttachmentFiles; any other expansion leaves the response
        // unchanged here.
        boolean expandAttachments = expands(r, "AttachmentFiles");
        List<JsonNode> all = new ArrayList<>();
        String filter = r.param("$filter");
        for (Tenant.Item i : l.items) {
            if (filter == null || matches(l, i, filter)) {
                all.add(spItem(l, i, expandAttachments));
            }
        }
        return Resp.verbose(200, results(all));
    }

    private static boolean expands(Req r, String name) {
        for (String e : r.params("$expand")) {
            for (String part : e.split(",")) {
                if (part.trim().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only '<field> eq <value>' clauses joined by 'and' are understood. ne, lt, gt, or, startswith
     * and the other operators and functions that SharePoint accepts make this stub answer 400.
     */
    private static final Pattern EQ = Pattern.compile("^\\s*(\\w+)\\s+eq\\s+(?:guid'([^']*)'|'((?:[^']|'')*)'|(\\S+))\\s*$",
            Pattern.CASE_INSENSITIVE);

    /** Whether the item matches "&lt;field&gt; eq &lt;value&gt;" clauses joined with "and". */
    private boolean matches(Tenant.SpList l, Tenant.Item i, String filter) {
        for (String term : filter.split("(?i)\\s+and\\s+")) {
            Matcher m = EQ.matcher(term);
            if (!m.matches()) {
                throw new ApiError(400, E_ARGUMENT, "The expression \"" + term + "\" is not valid.");
            }
            String field = m.group(1);
            String expected = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3).replace("''", "'") : m.group(4);
            expected = Req.decodeFully(expected);
            Object actual;
            if (field.equalsIgnoreCase("GUID")) {
                actual = i.guid;
            } else if (field.equalsIgnoreCase("Id") || field.equalsIgnoreCase("ID")) {
                actual = i.id;
            } else {
                Tenant.Field f = l.fieldIgnoringCase(field);
                if (f == null) {
                    throw new ApiError(400, E_ARGUMENT, "Column '" + field + "' does not exist. It may have been deleted by another user.");
                }
                actual = rawValue(t, l, i, f);
                if (actual instanceof Double && ((Double) actual) % 1 == 0) {
                    actual = ((Double) actual).longValue();
                }
            }
            if (actual == null || !String.valueOf(actual).equalsIgnoreCase(expected)) {
                return false;
            }
        }
        return true;
    }

    private Tenant.Item itemOf(Tenant.SpList l, String key) {
        Tenant.Item i = l.item(parseInt(key == null ? "" : key, -1));
        if (i == null) {
            throw new ApiError(404, E_ARGUMENT, "Item does not exist. It may have been deleted by another user.");
        }
        return i;
    }

    private Resp createItem(Req r, Tenant.SpList l) {
        JsonNode b = r.json();
        if (l.isLibrary()) {
            throw new ApiError(400, E_SP, "To add an item to a document library, use SPFileCollection.Add()");
        }
        Tenant.Item probe = new Tenant.Item();
        probe.id = -1;
        String guid = applySpValues(l, probe, b, true);
        Tenant.Item i = t.createItem(l, t.actorSiteUser(l.web.coll, r.actor), Tenant.now());
        i.values.putAll(probe.values);
        if (guid != null) {
            i.guid = guid;
            i.uniqueId = guid;
        }
        return Resp.verbose(201, d(spItem(l, i, false)));
    }

    /** Applies SharePoint REST properties to the item's values; returns a GUID given on creation. */
    private String applySpValues(Tenant.SpList l, Tenant.Item i, JsonNode b, boolean creating) {
        String guid = null;
        Iterator<Map.Entry<String, JsonNode>> it = b.properties().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String key = e.getKey();
            if (key.equals("__metadata")) {
                continue;
            }
            if (key.equalsIgnoreCase("GUID")) {
                if (creating && e.getValue().isTextual()) {
                    guid = Tenant.stripBraces(e.getValue().asText()).toLowerCase(Locale.ROOT);
                }
                continue;
            }
            Tenant.Field f = byEntityPropertyName(l, key);
            boolean ids = false;
            if (f == null && key.endsWith("StringId")) {
                continue;
            }
            if (f == null && key.endsWith("Id")) {
                Tenant.Field lookup = byEntityPropertyName(l, key.substring(0, key.length() - 2));
                if (lookup != null && (lookup.kind.equals("lookup") || lookup.kind.equals("user"))) {
                    f = lookup;
                    ids = true;
                }
            }
            if (f == null) {
                throw new ApiError(400, E_QUERY, "The property '" + key + "' does not exist on type '" + l.itemEntityType()
                        + "'. Make sure to only use property names that are defined by the type.");
            }
            if ((f.kind.equals("lookup") || f.kind.equals("user")) && !ids) {
                throw new ApiError(400, E_QUERY, "The property '" + key + "' does not exist on type '" + l.itemEntityType()
                        + "'. Make sure to only use property names that are defined by the type.");
            }
            if (f.readOnly || f.builtIn && !f.internalName.equals("Title") && !f.internalName.equals("FileLeafRef")
                    || f.locationPart != null) {
                continue;
            }
            Object value;
            try {
                value = Fields.store(t, l, f, e.getValue(), ids);
            } catch (ApiError error) {
                throw new ApiError(400, E_ARGUMENT, error.getMessage());
            }
            if (value == null) {
                i.values.remove(f.internalName);
            } else {
                i.values.put(f.internalName, value);
            }
        }
        checkUnique(l, i, false);
        return guid;
    }

    private static Tenant.Field byEntityPropertyName(Tenant.SpList l, String name) {
        for (Tenant.Field f : l.fields) {
            if (f.entityPropertyName().equals(name) || f.internalName.equals(name)) {
                return f;
            }
        }
        return null;
    }

    static void checkUnique(Tenant.SpList l, Tenant.Item i) {
        checkUnique(l, i, true);
    }

    /** Refuses values of "enforce unique values" fields that another item of the list has. */
    static void checkUnique(Tenant.SpList l, Tenant.Item i, boolean graph) {
        for (Tenant.Field f : l.fields) {
            Object v = i.values.get(f.internalName);
            if (!f.enforceUnique || v == null) {
                continue;
            }
            for (Tenant.Item other : l.items) {
                if (other.id != i.id && Objects.equals(other.values.get(f.internalName), v)) {
                    String message = "The list item could not be added or updated because duplicate values were found in the following field(s) in the list: ["
                            + f.title + "].";
                    throw graph ? new ApiError(400, "invalidRequest", message).graph() : new ApiError(400, E_SP, message);
                }
            }
        }
    }

    private Resp item(Req r, Tenant.SpList l, Tenant.Item i, List<Seg> rest) {
        if (rest.isEmpty()) {
            switch (r.method) {
                case "GET":
                    return Resp.verbose(200, d(spItem(l, i, expands(r, "AttachmentFiles"))));
                case "MERGE":
                case "PATCH":
                case "PUT": {
                    Tenant.Item probe = new Tenant.Item();
                    probe.id = i.id;
                    probe.values.putAll(i.values);
                    applySpValues(l, probe, r.json(), false);
                    i.values.clear();
                    i.values.putAll(probe.values);
                    i.modified = Tenant.now();
                    i.editorId = t.actorSiteUser(l.web.coll, r.actor).id;
                    i.version++;
                    l.modified = i.modified;
                    return Resp.noContent();
                }
                case "DELETE":
                    if (i.driveItem != null) {
                        t.deleteDriveItem(i.driveItem);
                    } else {
                        l.items.remove(i);
                    }
                    return new Resp(200, null, new byte[0]);
                default:
                    throw new ApiError(405, E_QUERY, "The HTTP method '" + r.method + "' cannot be used for this request.");
            }
        }
        Seg s0 = rest.get(0);
        List<Seg> after = rest.subList(1, rest.size());
        switch (s0.lower()) {
            case "attachmentfiles":
                return attachments(r, l, i, s0, after);
            case "comments":
                return comments(r, l, i, s0, after);
            case "file":
                if (i.driveItem == null) {
                    throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
                }
                return file(r, l.web, l.rootFolderUrl() + Tenant.path(i.driveItem), after);
            default:
                throw badSegment(s0);
        }
    }

    /** The stored value of a field of an item, built-in fields included. */
    static Object rawValue(Tenant t, Tenant.SpList l, Tenant.Item i, Tenant.Field f) {
        switch (f.internalName) {
            case "ID":
                return i.id;
            case "Modified":
                return i.modified.toString();
            case "Created":
                return i.created.toString();
            case "Author":
                return i.authorId == 0 ? null : List.of(i.authorId);
            case "Editor":
                return i.editorId == 0 ? null : List.of(i.editorId);
            case "_UIVersionString":
                return i.version + ".0";
            case "Attachments":
                return !i.attachments.isEmpty();
            case "ContentType": {
                Tenant.ContentType ct = t.contentType(l, i.contentTypeId);
                return ct == null ? null : ct.name;
            }
            case "ContentTypeId":
                return i.contentTypeId;
            case "GUID":
                return i.guid;
            case "FileLeafRef":
            case "LinkFilename":
                return i.driveItem == null ? null : i.driveItem.name;
            case "LinkTitle":
                return i.values.get("Title");
            case "DocIcon": {
                if (i.driveItem == null || i.driveItem.folder || !i.driveItem.name.contains(".")) {
                    return null;
                }
                return i.driveItem.name.substring(i.driveItem.name.lastIndexOf('.') + 1);
            }
            case "FileSizeDisplay":
                return i.driveItem == null || i.driveItem.folder ? null : String.valueOf(i.driveItem.content.length);
            default:
                break;
        }
        if (f.locationPart != null) {
            return Fields.locationPart(l, i, f);
        }
        if (f.kind.equals("calculated") && !i.values.containsKey(f.internalName)) {
            return Calc.evaluate(f, l, i);
        }
        return i.values.get(f.internalName);
    }

    private ObjectNode spItem(Tenant.SpList l, Tenant.Item i, boolean expandAttachments) {
        String uri = api(l.web) + "/Lists(guid'" + l.id + "')/Items(" + i.id + ")";
        ObjectNode o = Json.obj();
        ObjectNode m = md(uri, l.itemEntityType());
        m.put("etag", "\"" + i.version + "\"");
        o.set("__metadata", m);
        if (expandAttachments) {
            o.set("AttachmentFiles", attachmentList(l, i));
        } else {
            o.set("AttachmentFiles", deferred(uri + "/AttachmentFiles"));
        }
        o.put("FileSystemObjectType", i.driveItem != null && i.driveItem.folder ? 1 : 0);
        o.put("Id", i.id);
        o.putNull("ServerRedirectedEmbedUri");
        o.put("ServerRedirectedEmbedUrl", "");
        o.put("ContentTypeId", i.contentTypeId);
        for (Tenant.Field f : l.fields) {
            switch (f.internalName) {
                case "ID":
                case "ContentTypeId":
                case "ContentType":
                case "LinkTitle":
                case "LinkFilename":
                case "DocIcon":
                case "FileSizeDisplay":
                case "FileLeafRef":
                    continue;
                default:
                    break;
            }
            putSpValue(o, l, i, f);
        }
        o.put("ID", i.id);
        return o;
    }

    private void putSpValue(ObjectNode o, Tenant.SpList l, Tenant.Item i, Tenant.Field f) {
        Object v = rawValue(t, l, i, f);
        String key = f.entityPropertyName();
        switch (f.kind) {
            case "lookup":
            case "user": {
                List<?> ids = v instanceof List ? (List<?>) v : List.of();
                if (f.multi) {
                    ObjectNode c = o.putObject(key + "Id");
                    c.set("__metadata", typeOnly("Collection(Edm.Int32)"));
                    ArrayNode a = c.putArray("results");
                    ObjectNode cs = o.putObject(key + "StringId");
                    cs.set("__metadata", typeOnly("Collection(Edm.String)"));
                    ArrayNode as = cs.putArray("results");
                    for (Object id : ids) {
                        a.add((Integer) id);
                        as.add(String.valueOf(id));
                    }
                } else if (ids.isEmpty()) {
                    o.putNull(key + "Id");
                    o.putNull(key + "StringId");
                } else {
                    o.put(key + "Id", (Integer) ids.get(0));
                    o.put(key + "StringId", String.valueOf(ids.get(0)));
                }
                return;
            }
            case "multichoice": {
                if (v == null) {
                    o.putNull(key);
                    return;
                }
                ObjectNode c = o.putObject(key);
                c.set("__metadata", typeOnly("Collection(Edm.String)"));
                ArrayNode a = c.putArray("results");
                ((List<?>) v).forEach(x -> a.add(String.valueOf(x)));
                return;
            }
            case "url": {
                if (v == null) {
                    o.putNull(key);
                    return;
                }
                ObjectNode c = o.putObject(key);
                c.set("__metadata", typeOnly("SP.FieldUrlValue"));
                c.put("Description", String.valueOf(((Map<?, ?>) v).get("Description")));
                c.put("Url", String.valueOf(((Map<?, ?>) v).get("Url")));
                return;
            }
            case "geolocation": {
                if (!(v instanceof Map)) {
                    o.putNull(key);
                    return;
                }
                Object coordinates = ((Map<?, ?>) v).get("coordinates");
                Map<?, ?> c = coordinates instanceof Map ? (Map<?, ?>) coordinates : (Map<?, ?>) v;
                ObjectNode g = o.putObject(key);
                g.set("__metadata", typeOnly("SP.FieldGeolocationValue"));
                g.put("Altitude", 0);
                g.set("Latitude", Fields.toNode(c.get("latitude")));
                g.set("Longitude", Fields.toNode(c.get("longitude")));
                g.put("Measure", 0);
                return;
            }
            case "location":
                if (v == null) {
                    o.putNull(key);
                } else {
                    o.put(key, Fields.toNode(v).toString());
                }
                return;
            case "taxonomy": {
                if (v == null) {
                    o.putNull(key);
                    return;
                }
                if (v instanceof List) {
                    ObjectNode c = o.putObject(key);
                    c.set("__metadata", typeOnly("Collection(SP.Taxonomy.TaxonomyFieldValue)"));
                    ArrayNode a = c.putArray("results");
                    for (Object term : (List<?>) v) {
                        ObjectNode x = a.addObject();
                        x.set("__metadata", typeOnly("SP.Taxonomy.TaxonomyFieldValue"));
                        x.setAll((ObjectNode) Fields.toNode(term));
                    }
                } else {
                    ObjectNode x = o.putObject(key);
                    x.set("__metadata", typeOnly("SP.Taxonomy.TaxonomyFieldValue"));
                    x.setAll((ObjectNode) Fields.toNode(v));
                }
                return;
            }
            default:
                if (v == null) {
                    o.putNull(key);
                } else {
                    o.set(key, Fields.toNode(v));
                }
        }
    }

    // ================================================================== attachments

    private String attachmentUri(Tenant.SpList l, Tenant.Item i, String name) {
        return api(l.web) + "/Lists(guid'" + l.id + "')/Items(" + i.id + ")/AttachmentFiles('" + name.replace("'", "''") + "')";
    }

    private String attachmentUrl(Tenant.SpList l, Tenant.Item i, String name) {
        return l.rootFolderUrl() + "/Attachments/" + i.id + "/" + name;
    }

    private ObjectNode attachment(Tenant.SpList l, Tenant.Item i, String name) {
        String uri = attachmentUri(l, i, name);
        ObjectNode o = Json.obj();
        o.set("__metadata", md(uri, "SP.Attachment"));
        o.put("FileName", name);
        ObjectNode asPath = o.putObject("FileNameAsPath");
        asPath.set("__metadata", typeOnly("SP.ResourcePath"));
        asPath.put("DecodedUrl", name);
        ObjectNode serverPath = o.putObject("ServerRelativePath");
        serverPath.set("__metadata", typeOnly("SP.ResourcePath"));
        serverPath.put("DecodedUrl", attachmentUrl(l, i, name));
        o.put("ServerRelativeUrl", attachmentUrl(l, i, name));
        return o;
    }

    private ObjectNode attachmentList(Tenant.SpList l, Tenant.Item i) {
        ObjectNode o = Json.obj();
        ArrayNode a = o.putArray("results");
        for (String name : i.attachments.keySet()) {
            a.add(attachment(l, i, name));
        }
        return o;
    }

    private Resp attachments(Req r, Tenant.SpList l, Tenant.Item i, Seg s0, List<Seg> after) {
        String name = s0.arg != null && !s0.arg.isEmpty() ? s0.value() : null;
        List<Seg> rest = after;
        if (name == null && !rest.isEmpty()) {
            Seg s1 = rest.get(0);
            switch (s1.lower()) {
                case "add": {
                    require(r, "POST");
                    Map<String, String> args = s1.args();
                    String fileName = args.getOrDefault("filename", s1.value());
                    if (fileName == null || fileName.isBlank()) {
                        throw new ApiError(400, E_ARGUMENT, "The file name must be given.");
                    }
                    if (l.isLibrary()) {
                        throw new ApiError(400, E_SP, "Attachments are not enabled for this list.");
                    }
                    if (i.attachments.containsKey(fileName)) {
                        throw new ApiError(400, "-2130575257, Microsoft.SharePoint.SPException",
                                "A file with the name " + attachmentUrl(l, i, fileName) + " already exists.");
                    }
                    i.attachments.put(fileName, r.body);
                    i.modified = Tenant.now();
                    i.version++;
                    return Resp.verbose(200, d(attachment(l, i, fileName)));
                }
                case "getbyfilename":
                    name = s1.value();
                    rest = rest.subList(1, rest.size());
                    break;
                default:
                    throw badSegment(s1);
            }
        }
        if (name == null) {
            require(r, "GET");
            return Resp.verbose(200, d(attachmentList(l, i)));
        }
        byte[] content = i.attachments.get(name);
        if (content == null) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        if (!rest.isEmpty()) {
            if (!rest.get(0).name.equalsIgnoreCase("$value")) {
                throw badSegment(rest.get(0));
            }
            require(r, "GET");
            return Resp.bytes(content, Graph.mimeType(name));
        }
        if (r.method.equals("DELETE")) {
            i.attachments.remove(name);
            i.modified = Tenant.now();
            i.version++;
            return new Resp(200, null, new byte[0]);
        }
        require(r, "GET");
        return Resp.verbose(200, d(attachment(l, i, name)));
    }

    // ================================================================== comments

    private Resp comments(Req r, Tenant.SpList l, Tenant.Item i, Seg s0, List<Seg> after) {
        String id = s0.arg != null && !s0.arg.trim().isEmpty() ? s0.value() : null;
        if (id == null && !after.isEmpty() && after.get(0).lower().equals("getbyid")) {
            id = after.get(0).value();
        }
        if (id == null) {
            if (r.method.equals("POST")) {
                JsonNode b = r.json();
                String text = Fields.text(b, "text");
                if (text == null) {
                    throw new ApiError(400, E_ARGUMENT, "The text of a comment must be given.");
                }
                Tenant.Comment c = new Tenant.Comment();
                c.id = String.valueOf(i.nextCommentId++);
                c.text = text;
                c.authorId = t.actorSiteUser(l.web.coll, r.actor).id;
                c.created = Tenant.now();
                i.comments.add(c);
                return Resp.verbose(201, d(comment(l, i, c)));
            }
            require(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.Comment c : i.comments) {
                all.add(comment(l, i, c));
            }
            return Resp.verbose(200, results(all));
        }
        Tenant.Comment found = null;
        for (Tenant.Comment c : i.comments) {
            if (c.id.equals(id)) {
                found = c;
            }
        }
        if (found == null) {
            throw new ApiError(404, E_ARGUMENT, "The comment with id " + id + " does not exist.");
        }
        if (r.method.equals("DELETE")) {
            i.comments.remove(found);
            return new Resp(200, null, new byte[0]);
        }
        require(r, "GET");
        return Resp.verbose(200, d(comment(l, i, found)));
    }

    private ObjectNode comment(Tenant.SpList l, Tenant.Item i, Tenant.Comment c) {
        String uri = api(l.web) + "/Lists(guid'" + l.id + "')/GetItemById(" + i.id + ")/Comments(" + c.id + ")";
        ObjectNode o = Json.obj();
        o.set("__metadata", md(uri, "Microsoft.SharePoint.Comments.comment"));
        ObjectNode author = o.putObject("author");
        author.set("__metadata", typeOnly("SP.Sharing.Principal"));
        Tenant.SiteUser u = t.siteUser(l.web.coll, c.authorId);
        author.put("email", u == null ? "" : u.email);
        author.put("id", c.authorId);
        author.put("loginName", u == null ? "" : u.loginName);
        author.put("name", u == null ? "" : u.title);
        author.put("principalType", 1);
        o.put("createdDate", c.created.toString());
        o.put("id", c.id);
        // Likes and replies are not tracked: isLikedByUser is always false, likeCount and
        // replyCount are 0 and parentId is "0". SharePoint reports the actual likes and replies.
        o.put("isLikedByUser", false);
        o.put("isReply", false);
        o.put("itemId", i.id);
        o.put("likeCount", 0);
        o.put("listId", l.id);
        o.put("parentId", "0");
        o.put("replyCount", 0);
        o.put("text", c.text);
        return o;
    }

    // ================================================================== views

    private Resp views(Req r, Tenant.SpList l, Seg s0, List<Seg> after) {
        Tenant.View v = null;
        List<Seg> rest = after;
        if (s0.arg != null && !s0.arg.isEmpty()) {
            v = viewById(l, s0.value());
        } else if (!rest.isEmpty()) {
            Seg s1 = rest.get(0);
            if (s1.lower().equals("getbyid")) {
                v = viewById(l, s1.value());
            } else if (s1.lower().equals("getbytitle")) {
                for (Tenant.View x : l.views) {
                    if (x.title.equalsIgnoreCase(s1.value())) {
                        v = x;
                    }
                }
            } else {
                throw badSegment(s1);
            }
            if (v == null) {
                throw new ApiError(404, E_ARGUMENT, "The specified view is invalid.");
            }
            rest = rest.subList(1, rest.size());
        } else {
            // A POST to Views gives 405 here, while SharePoint adds a view from such a request.
            require(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.View x : l.views) {
                all.add(view(l, x));
            }
            return Resp.verbose(200, results(all));
        }
        if (rest.isEmpty()) {
            require(r, "GET");
            return Resp.verbose(200, d(view(l, v)));
        }
        if (!rest.get(0).lower().equals("viewfields")) {
            throw badSegment(rest.get(0));
        }
        if (rest.size() == 1) {
            require(r, "GET");
            return Resp.verbose(200, d(viewFields(l, v)));
        }
        Seg op = rest.get(1);
        require(r, "POST");
        String name = op.value();
        switch (op.lower()) {
            case "addviewfield": {
                Tenant.Field f = l.field(name);
                if (f == null) {
                    f = l.fieldIgnoringCase(name);
                }
                if (f == null) {
                    throw new ApiError(400, E_ARGUMENT, "Column '" + name + "' does not exist. It may have been deleted by another user.");
                }
                if (!v.fields.contains(f.internalName)) {
                    v.fields.add(f.internalName);
                }
                ObjectNode o = Json.obj();
                o.putNull("AddViewField");
                return Resp.verbose(200, d(o));
            }
            case "removeviewfield": {
                v.fields.removeIf(x -> x.equalsIgnoreCase(name));
                ObjectNode o = Json.obj();
                o.putNull("RemoveViewField");
                return Resp.verbose(200, d(o));
            }
            case "removeallviewfields": {
                v.fields.clear();
                ObjectNode o = Json.obj();
                o.putNull("RemoveAllViewFields");
                return Resp.verbose(200, d(o));
            }
            default:
                throw badSegment(op);
        }
    }

    private Tenant.View viewById(Tenant.SpList l, String id) {
        for (Tenant.View v : l.views) {
            if (v.id.equalsIgnoreCase(Tenant.stripBraces(id))) {
                return v;
            }
        }
        throw new ApiError(404, E_ARGUMENT, "The specified view is invalid.");
    }

    private ObjectNode view(Tenant.SpList l, Tenant.View v) {
        String uri = api(l.web) + "/Lists(guid'" + l.id + "')/Views(guid'" + v.id + "')";
        ObjectNode o = Json.obj();
        o.set("__metadata", md(uri, "SP.View"));
        o.set("ViewFields", deferred(uri + "/ViewFields"));
        o.put("DefaultView", v.isDefault);
        o.put("Hidden", false);
        o.put("Id", v.id);
        o.put("MobileDefaultView", v.isDefault);
        o.put("Paged", true);
        o.put("PersonalView", false);
        // RowLimit 30, Paged true, an empty ViewQuery and the AllItems.aspx URL are the same for
        // every view in this stub, and MobileDefaultView mirrors DefaultView. SharePoint keeps
        // each of these per view.
        o.put("RowLimit", 30);
        o.put("ServerRelativeUrl", l.rootFolderUrl() + (l.isLibrary() ? "/Forms/AllItems.aspx" : "/AllItems.aspx"));
        o.put("Title", v.title);
        o.put("ViewQuery", "");
        return o;
    }

    private ObjectNode viewFields(Tenant.SpList l, Tenant.View v) {
        String uri = api(l.web) + "/Lists(guid'" + l.id + "')/Views(guid'" + v.id + "')/ViewFields";
        ObjectNode o = Json.obj();
        o.set("__metadata", md(uri, "SP.ViewFieldCollection"));
        StringBuilder schema = new StringBuilder("<FieldRefs>");
        for (String f : v.fields) {
            schema.append("<FieldRef Name=\"").append(f).append("\" />");
        }
        o.put("SchemaXml", schema.append("</FieldRefs>").toString());
        ObjectNode items = o.putObject("Items");
        items.set("__metadata", typeOnly("Collection(Edm.String)"));
        ArrayNode a = items.putArray("results");
        v.fields.forEach(a::add);
        return o;
    }

    // ================================================================== folders and files

    /** The server-relative URL named by GetFolderByServerRelativeUrl('...') (or ...Path(decodedurl='...')). */
    private String folderPath(Tenant.Web w, Seg s) {
        Map<String, String> args = s.args();
        String path = args.containsKey("decodedurl") ? args.get("decodedurl") : s.value();
        if (path == null) {
            throw new ApiError(400, E_ARGUMENT, "The server relative URL must be given.");
        }
        if (!path.startsWith("/")) {
            path = w.path + "/" + path;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private Resp folder(Req r, Tenant.Web w, String path, List<Seg> rest) {
        Tenant.SpList l = t.listByServerRelativeUrl(path);
        if (l == null) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        if (!l.isLibrary()) {
            if (!path.equalsIgnoreCase(l.rootFolderUrl())) {
                throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
            }
            if (rest.isEmpty()) {
                require(r, "GET");
                return Resp.verbose(200, d(spFolderOfList(l)));
            }
            require(r, "GET");
            // Below the root folder of a list that is not a library, any segment, known or not,
            // yields an empty results array here. SharePoint returns that folder's contents or
            // rejects an unknown name.
            return Resp.verbose(200, results(List.of()));
        }
        Tenant.DriveItem folder = t.driveItemByServerRelativeUrl(l, path);
        if (folder == null || !folder.folder) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        if (rest.isEmpty()) {
            require(r, "GET");
            return Resp.verbose(200, d(spFolder(l, folder)));
        }
        Seg s0 = rest.get(0);
        Tenant.SiteUser author = t.actorSiteUser(l.web.coll, r.actor);
        switch (s0.lower()) {
            case "folders": {
                if (rest.size() > 1 && rest.get(1).lower().equals("add")) {
                    require(r, "POST");
                    return Resp.verbose(200, d(spFolder(l, createFolder(l, folder, rest.get(1).value(), author))));
                }
                if (r.method.equals("POST")) {
                    JsonNode b = r.json();
                    String name = Fields.text(b, "ServerRelativeUrl");
                    if (name == null || name.isBlank()) {
                        throw new ApiError(400, E_ARGUMENT, "The server relative URL of the folder must be given.");
                    }
                    return Resp.verbose(201, d(spFolder(l, createFolder(l, folder, name, author))));
                }
                require(r, "GET");
                List<JsonNode> all = new ArrayList<>();
                if (folder.parent == null) {
                    all.add(formsFolder(l));
                }
                for (Tenant.DriveItem c : t.children(folder)) {
                    if (c.folder) {
                        all.add(spFolder(l, c));
                    }
                }
                return Resp.verbose(200, results(all));
            }
            case "files": {
                if (rest.size() > 1 && rest.get(1).lower().equals("add")) {
                    require(r, "POST");
                    Map<String, String> args = rest.get(1).args();
                    String name = args.get("url");
                    if (name == null || name.isBlank()) {
                        throw new ApiError(400, E_ARGUMENT, "The file name must be given.");
                    }
                    if (name.contains("/")) {
                        name = name.substring(name.lastIndexOf('/') + 1);
                    }
                    boolean overwrite = "true".equalsIgnoreCase(args.getOrDefault("overwrite", "false"));
                    Tenant.DriveItem existing = t.child(folder, name);
                    Tenant.DriveItem file;
                    if (existing != null) {
                        if (!overwrite || existing.folder) {
                            throw new ApiError(400, "-2130575257, Microsoft.SharePoint.SPException", "A file with the name "
                                    + l.rootFolderUrl() + Tenant.path(existing) + " already exists.");
                        }
                        t.updateContent(existing, r.body, author);
                        file = existing;
                    } else {
                        file = t.createDriveItem(l.drive, folder, name, false, r.body, author, Tenant.now(), false);
                    }
                    return Resp.verbose(200, d(spFile(l, file)));
                }
                require(r, "GET");
                List<JsonNode> all = new ArrayList<>();
                for (Tenant.DriveItem c : t.children(folder)) {
                    if (!c.folder) {
                        all.add(spFile(l, c));
                    }
                }
                return Resp.verbose(200, results(all));
            }
            default:
                throw badSegment(s0);
        }
    }

    private Tenant.DriveItem createFolder(Tenant.SpList l, Tenant.DriveItem parent, String name, Tenant.SiteUser author) {
        Tenant.DriveItem current = parent;
        String relative = name;
        String root = l.rootFolderUrl() + Tenant.path(parent);
        if (relative.toLowerCase(Locale.ROOT).startsWith(root.toLowerCase(Locale.ROOT) + "/")) {
            relative = relative.substring(root.length() + 1);
        }
        for (String part : relative.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            Tenant.DriveItem next = t.child(current, part);
            if (next == null) {
                next = t.createDriveItem(l.drive, current, part, true, null, author, Tenant.now(), false);
            } else if (!next.folder) {
                throw new ApiError(400, "-2130575257, Microsoft.SharePoint.SPException", "A file with the name "
                        + l.rootFolderUrl() + Tenant.path(next) + " already exists.");
            }
            current = next;
        }
        return current;
    }

    private ObjectNode formsFolder(Tenant.SpList l) {
        String url = l.rootFolderUrl() + "/Forms";
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(l.web) + "/GetFolderByServerRelativePath(decodedurl='" + url.replace("'", "''") + "')", "SP.Folder"));
        o.put("Exists", true);
        o.put("IsWOPIEnabled", false);
        o.put("ItemCount", 0);
        o.put("Name", "Forms");
        o.putNull("ProgID");
        o.put("ServerRelativeUrl", url);
        o.put("TimeCreated", l.created.toString());
        o.put("TimeLastModified", l.created.toString());
        o.put("UniqueId", Tenant.guidFrom(l.id + ":forms"));
        o.put("WelcomePage", "");
        return o;
    }

    private ObjectNode spFolderOfList(Tenant.SpList l) {
        if (l.isLibrary()) {
            return spFolder(l, l.drive.root);
        }
        String url = l.rootFolderUrl();
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(l.web) + "/GetFolderByServerRelativePath(decodedurl='" + url.replace("'", "''") + "')", "SP.Folder"));
        o.put("Exists", true);
        o.put("IsWOPIEnabled", false);
        o.put("ItemCount", l.items.size());
        o.put("Name", l.name);
        o.putNull("ProgID");
        o.put("ServerRelativeUrl", url);
        o.put("TimeCreated", l.created.toString());
        o.put("TimeLastModified", l.modified.toString());
        o.put("UniqueId", Tenant.guidFrom(l.id + ":rootfolder"));
        o.put("WelcomePage", "");
        return o;
    }

    private ObjectNode spFolder(Tenant.SpList l, Tenant.DriveItem folder) {
        String url = l.rootFolderUrl() + Tenant.path(folder);
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(l.web) + "/GetFolderByServerRelativePath(decodedurl='" + url.replace("'", "''") + "')", "SP.Folder"));
        o.put("Exists", true);
        o.put("IsWOPIEnabled", false);
        o.put("ItemCount", t.children(folder).size());
        o.put("Name", folder.parent == null ? l.name : folder.name);
        o.putNull("ProgID");
        o.put("ServerRelativeUrl", url);
        o.put("TimeCreated", folder.created.toString());
        o.put("TimeLastModified", folder.modified.toString());
        o.put("UniqueId", folder.uniqueId);
        o.put("WelcomePage", "");
        return o;
    }

    private ObjectNode spFile(Tenant.SpList l, Tenant.DriveItem file) {
        String url = l.rootFolderUrl() + Tenant.path(file);
        String unique = file.uniqueId.toUpperCase(Locale.ROOT);
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(l.web) + "/GetFileByServerRelativePath(decodedurl='" + url.replace("'", "''") + "')", "SP.File"));
        o.put("CheckInComment", "");
        o.put("CheckOutType", 2);
        o.put("ContentTag", "{" + unique + "}," + file.version + "," + file.version);
        o.put("CustomizedPageStatus", 0);
        o.put("ETag", "\"{" + unique + "}," + file.version + "\"");
        o.put("Exists", true);
        o.put("IrmEnabled", false);
        o.put("Length", String.valueOf(file.content.length));
        o.put("Level", 1);
        o.putNull("LinkingUri");
        o.put("LinkingUrl", "");
        o.put("MajorVersion", file.version);
        o.put("MinorVersion", 0);
        o.put("Name", file.name);
        o.put("ServerRelativeUrl", url);
        o.put("TimeCreated", file.created.toString());
        o.put("TimeLastModified", file.modified.toString());
        o.putNull("Title");
        o.put("UIVersion", 512 * file.version);
        o.put("UIVersionLabel", file.version + ".0");
        o.put("UniqueId", file.uniqueId);
        return o;
    }

    /** A file by server-relative URL: a file of a library or an attachment of a list item. */
    private Resp file(Req r, Tenant.Web w, String path, List<Seg> rest) {
        Tenant.SpList l = t.listByServerRelativeUrl(path);
        if (l == null) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        boolean value = !rest.isEmpty() && rest.get(0).name.equalsIgnoreCase("$value");
        if (!rest.isEmpty() && !value) {
            throw badSegment(rest.get(0));
        }
        String attachmentsRoot = (l.rootFolderUrl() + "/Attachments/").toLowerCase(Locale.ROOT);
        if (path.toLowerCase(Locale.ROOT).startsWith(attachmentsRoot)) {
            String[] parts = path.substring(attachmentsRoot.length()).split("/", 2);
            Tenant.Item i = parts.length == 2 ? l.item(parseInt(parts[0], -1)) : null;
            byte[] content = i == null ? null : i.attachments.get(parts[1]);
            if (content == null) {
                throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
            }
            require(r, "GET");
            if (value) {
                return Resp.bytes(content, Graph.mimeType(parts[1]));
            }
            ObjectNode o = Json.obj();
            o.set("__metadata", md(api(l.web) + "/GetFileByServerRelativePath(decodedurl='" + path.replace("'", "''") + "')", "SP.File"));
            o.put("Exists", true);
            o.put("Length", String.valueOf(content.length));
            o.put("Name", parts[1]);
            o.put("ServerRelativeUrl", path);
            o.put("TimeCreated", i.created.toString());
            o.put("TimeLastModified", i.modified.toString());
            o.put("UniqueId", Tenant.guidFrom(i.guid + ":" + parts[1]));
            return Resp.verbose(200, d(o));
        }
        Tenant.DriveItem file = l.isLibrary() ? t.driveItemByServerRelativeUrl(l, path) : null;
        if (file == null || file.folder) {
            throw new ApiError(404, E_NOT_FOUND, "File Not Found.");
        }
        if (value) {
            if (r.method.equals("PUT") || r.method.equals("POST")) {
                t.updateContent(file, r.body, t.actorSiteUser(l.web.coll, r.actor));
                return Resp.noContent();
            }
            require(r, "GET");
            return Resp.bytes(file.content, Graph.mimeType(file.name));
        }
        if (r.method.equals("DELETE")) {
            t.deleteDriveItem(file);
            return new Resp(200, null, new byte[0]);
        }
        require(r, "GET");
        return Resp.verbose(200, d(spFile(l, file)));
    }

    // ================================================================== users and groups

    private ObjectNode user(Tenant.Web w, Tenant.SiteUser u) {
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(w) + "/GetUserById(" + u.id + ")", "SP.User"));
        o.set("Groups", deferred(api(w) + "/GetUserById(" + u.id + ")/Groups"));
        o.put("Id", u.id);
        o.put("IsHiddenInUI", u.hiddenInUI);
        o.put("LoginName", u.loginName);
        o.put("Title", u.title);
        o.put("PrincipalType", u.principalType);
        o.put("Email", u.email == null ? "" : u.email);
        // Expiration and the two guest flags are fixed here, while SharePoint reports them per
        // user.
        o.put("Expiration", "");
        o.put("IsEmailAuthenticationGuestUser", false);
        o.put("IsShareByEmailGuestUser", false);
        o.put("IsSiteAdmin", u.siteAdmin);
        if (u.nameId == null) {
            o.putNull("UserId");
            o.putNull("UserPrincipalName");
        } else {
            ObjectNode id = o.putObject("UserId");
            id.set("__metadata", typeOnly("SP.UserId"));
            id.put("NameId", u.nameId);
            id.put("NameIdIssuer", "urn:federation:microsoftonline");
            o.put("UserPrincipalName", u.upn);
        }
        return o;
    }

    private ObjectNode group(Tenant.Web w, Tenant.SiteGroup g) {
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(w) + "/SiteGroups/GetById(" + g.id + ")", "SP.Group"));
        o.set("Owner", deferred(api(w) + "/SiteGroups/GetById(" + g.id + ")/Owner"));
        o.set("Users", deferred(api(w) + "/SiteGroups/GetById(" + g.id + ")/Users"));
        o.put("Id", g.id);
        o.put("IsHiddenInUI", g.hiddenInUI);
        o.put("LoginName", g.title);
        o.put("Title", g.title);
        o.put("PrincipalType", 8);
        // The membership and join/leave request settings are fixed values here, while SharePoint
        // keeps them per group.
        o.put("AllowMembersEditMembership", false);
        o.put("AllowRequestToJoinLeave", false);
        o.put("AutoAcceptRequestToJoinLeave", false);
        o.put("Description", g.description);
        o.put("OnlyAllowMembersViewMembership", false);
        o.put("OwnerTitle", g.ownerTitle == null ? g.title : g.ownerTitle);
        o.put("RequestToJoinLeaveEmailSetting", "");
        return o;
    }

    private ObjectNode principal(Tenant.Web w, int id) {
        Tenant.SiteUser u = t.siteUser(w.coll, id);
        if (u != null) {
            return user(w, u);
        }
        Tenant.SiteGroup g = t.group(w.coll, id);
        return g == null ? null : group(w, g);
    }

    private ObjectNode roleDefinition(Tenant.Web w, int id) {
        Object[] def = Tenant.roleDef(id);
        ObjectNode o = Json.obj();
        o.set("__metadata", md(api(w) + "/RoleDefinitions(" + id + ")", "SP.RoleDefinition"));
        ObjectNode perms = o.putObject("BasePermissions");
        perms.set("__metadata", typeOnly("SP.BasePermissions"));
        // Only two permission masks exist here, one for role 1073741829 and one shared by every
        // other role, while SharePoint gives each role definition its own mask.
        perms.put("High", id == 1073741829 ? "2147483647" : "432");
        perms.put("Low", id == 1073741829 ? "4294967295" : "1011030767");
        o.put("Description", (String) def[2]);
        o.put("Hidden", id == 1073741825);
        o.put("Id", id);
        o.put("Name", (String) def[1]);
        o.put("Order", (Integer) def[3]);
        o.put("RoleTypeKind", (Integer) def[4]);
        return o;
    }

    private Resp siteUsers(Req r, Tenant.Web w, Seg s0, List<Seg> after) {
        if (s0.arg != null && !s0.arg.isEmpty()) {
            Tenant.SiteUser u = t.siteUser(w.coll, parseInt(s0.value(), -1));
            if (u == null) {
                throw new ApiError(404, E_SP, "User cannot be found.");
            }
            return Resp.verbose(200, d(user(w, u)));
        }
        if (after.isEmpty()) {
            if (r.method.equals("POST")) {
                JsonNode b = r.json();
                String login = Fields.text(b, "LoginName");
                Tenant.SiteUser u = resolveLogin(w, login);
                if (u == null) {
                    throw new ApiError(400, E_SP, "The user does not exist or is not unique.");
                }
                return Resp.verbose(201, d(user(w, u)));
            }
            require(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.SiteUser u : w.coll.users) {
                all.add(user(w, u));
            }
            return Resp.verbose(200, results(all));
        }
        Seg s1 = after.get(0);
        require(r, "GET");
        Tenant.SiteUser u;
        switch (s1.lower()) {
            case "getbyloginname":
                u = t.siteUserByLogin(w.coll, s1.value());
                break;
            case "getbyid":
                u = t.siteUser(w.coll, parseInt(s1.value(), -1));
                break;
            case "getbyemail":
                u = null;
                for (Tenant.SiteUser x : w.coll.users) {
                    if (x.email != null && x.email.equalsIgnoreCase(s1.value())) {
                        u = x;
                    }
                }
                break;
            default:
                throw badSegment(s1);
        }
        if (u == null) {
            throw new ApiError(404, E_SP, "User cannot be found.");
        }
        return Resp.verbose(200, d(user(w, u)));
    }

    /** The site user of a login name ("i:0#.f|membership|upn" or a UPN), added to the site collection
     * from the directory when missing; null when the directory has no such user. */
    private Tenant.SiteUser resolveLogin(Tenant.Web w, String login) {
        if (login == null || login.isBlank()) {
            return null;
        }
        Tenant.SiteUser u = t.siteUserByLogin(w.coll, login.trim());
        if (u != null) {
            return u;
        }
        String upn = login.substring(login.lastIndexOf('|') + 1).trim();
        Tenant.DirUser d = t.dirUser(upn);
        return d == null ? null : t.ensureSiteUser(w.coll, d);
    }

    private Resp ensureUser(Req r, Tenant.Web w, Seg s0) {
        require(r, "POST");
        String login = s0.arg != null && !s0.arg.isEmpty() ? s0.value() : Fields.text(r.json(), "logonName");
        Tenant.SiteUser u = resolveLogin(w, login);
        if (u == null) {
            throw new ApiError(404, E_SP, "The specified user " + login + " could not be found.");
        }
        return Resp.verbose(200, d(user(w, u)));
    }

    private Resp userInfoList(Req r, Tenant.Web w, List<Seg> after) {
        require(r, "GET");
        if (after.isEmpty() || !after.get(0).lower().equals("items")) {
            throw new ApiError(400, E_QUERY, "Cannot find resource for the request siteuserinfolist.");
        }
        String filter = r.param("$filter");
        String name = null;
        if (filter != null) {
            Matcher m = EQ.matcher(filter);
            if (!m.matches()) {
                throw new ApiError(400, E_ARGUMENT, "The expression \"" + filter + "\" is not valid.");
            }
            // The field named in the filter is not looked at; the value is compared with each
            // user's login name, whereas SharePoint filters on the field the expression names. A
            // filter with more than one clause answers 400 here.
            name = Req.decodeFully(m.group(3) != null ? m.group(3).replace("''", "'") : m.group(4));
        }
        List<JsonNode> all = new ArrayList<>();
        for (Tenant.SiteUser u : w.coll.users) {
            if (name == null || u.loginName.equalsIgnoreCase(name)) {
                ObjectNode o = Json.obj();
                o.set("__metadata", md(api(w) + "/SiteUserInfoList/Items(" + u.id + ")", "SP.Data.UserInfoItem"));
                o.put("FileSystemObjectType", 0);
                o.put("Id", u.id);
                o.put("ContentTypeId", "0x010A00" + w.coll.id.replace("-", "").toUpperCase(Locale.ROOT));
                o.put("Title", u.title);
                o.put("Name", u.loginName);
                o.put("EMail", u.email);
                o.put("UserName", u.upn == null ? "" : u.upn);
                o.put("IsSiteAdmin", u.siteAdmin);
                o.put("Deleted", false);
                o.put("ID", u.id);
                all.add(o);
            }
        }
        return Resp.verbose(200, results(all));
    }

    private Resp siteGroups(Req r, Tenant.Web w, Seg s0, List<Seg> after) {
        Tenant.SiteGroup g = null;
        List<Seg> rest = after;
        if (s0.arg != null && !s0.arg.isEmpty()) {
            g = t.group(w.coll, parseInt(s0.value(), -1));
        } else if (!rest.isEmpty()) {
            Seg s1 = rest.get(0);
            switch (s1.lower()) {
                case "getbyid":
                    g = t.group(w.coll, parseInt(s1.value(), -1));
                    break;
                case "getbyname":
                    for (Tenant.SiteGroup x : w.coll.groups) {
                        if (x.title.equalsIgnoreCase(s1.value())) {
                            g = x;
                        }
                    }
                    break;
                default:
                    throw badSegment(s1);
            }
            rest = rest.subList(1, rest.size());
        } else {
            require(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.SiteGroup x : w.coll.groups) {
                all.add(group(w, x));
            }
            return Resp.verbose(200, results(all));
        }
        if (g == null) {
            throw new ApiError(404, E_SP, "Group cannot be found.");
        }
        if (rest.isEmpty()) {
            require(r, "GET");
            return Resp.verbose(200, d(group(w, g)));
        }
        if (!rest.get(0).lower().equals("users")) {
            throw badSegment(rest.get(0));
        }
        if (rest.size() > 1 && rest.get(1).lower().equals("removebyid")) {
            require(r, "POST");
            g.userIds.remove((Integer) parseInt(rest.get(1).value(), -1));
            return new Resp(200, null, new byte[0]);
        }
        if (r.method.equals("POST")) {
            Tenant.SiteUser u = resolveLogin(w, Fields.text(r.json(), "LoginName"));
            if (u == null) {
                throw new ApiError(400, E_SP, "The user does not exist or is not unique.");
            }
            if (!g.userIds.contains(u.id)) {
                g.userIds.add(u.id);
            }
            return Resp.verbose(201, d(user(w, u)));
        }
        require(r, "GET");
        List<JsonNode> all = new ArrayList<>();
        for (Integer id : g.userIds) {
            Tenant.SiteUser u = t.siteUser(w.coll, id);
            if (u != null) {
                all.add(user(w, u));
            }
        }
        return Resp.verbose(200, results(all));
    }

    private void breakInheritance(Tenant.Web w, boolean copy) {
        if (!w.uniquePerms) {
            List<Tenant.RoleAssignment> inherited = Tenant.copyAssignments(t.effectiveRoleAssignments(w));
            w.roleAssignments.clear();
            if (copy) {
                w.roleAssignments.addAll(inherited);
            }
            w.uniquePerms = true;
        }
    }

    private Resp roleAssignments(Req r, Tenant.Web w, List<Seg> rest) {
        List<Tenant.RoleAssignment> assignments = t.effectiveRoleAssignments(w);
        if (rest.isEmpty()) {
            require(r, "GET");
            boolean member = expands(r, "Member");
            boolean bindings = expands(r, "RoleDefinitionBindings");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.RoleAssignment a : assignments) {
                all.add(roleAssignment(w, a, member, bindings));
            }
            return Resp.verbose(200, results(all));
        }
        Seg s0 = rest.get(0);
        switch (s0.lower()) {
            case "getbyprincipalid": {
                int id = parseInt(s0.value(), -1);
                Tenant.RoleAssignment found = null;
                for (Tenant.RoleAssignment a : assignments) {
                    if (a.principalId == id) {
                        found = a;
                    }
                }
                if (found == null) {
                    throw new ApiError(404, E_SP, "Can not find the principal with id: " + id + ".");
                }
                require(r, "GET");
                if (rest.size() > 1) {
                    if (!rest.get(1).lower().equals("roledefinitionbindings")) {
                        throw badSegment(rest.get(1));
                    }
                    List<JsonNode> defs = new ArrayList<>();
                    for (Integer def : found.roleDefIds) {
                        defs.add(roleDefinition(w, def));
                    }
                    return Resp.verbose(200, results(defs));
                }
                return Resp.verbose(200, d(roleAssignment(w, found, expands(r, "Member"), expands(r, "RoleDefinitionBindings"))));
            }
            case "addroleassignment":
            case "removeroleassignment": {
                require(r, "POST");
                Map<String, String> args = s0.args();
                JsonNode b = r.body.length > 0 ? r.json() : Json.obj();
                String principal = args.getOrDefault("principalid", b.hasNonNull("principalId") ? b.get("principalId").asText() : null);
                String roleDef = args.getOrDefault("roledefid", b.hasNonNull("roleDefId") ? b.get("roleDefId").asText() : null);
                int principalId = parseInt(principal == null ? "" : principal, -1);
                int roleDefId = parseInt(roleDef == null ? "" : roleDef, -1);
                if (principal(w, principalId) == null || Tenant.roleDef(roleDefId) == null) {
                    throw new ApiError(400, E_ARGUMENT, "Value does not fall within the expected range.");
                }
                breakInheritance(w, true);
                Tenant.RoleAssignment found = null;
                for (Tenant.RoleAssignment a : w.roleAssignments) {
                    if (a.principalId == principalId) {
                        found = a;
                    }
                }
                if (s0.lower().equals("addroleassignment")) {
                    if (found == null) {
                        found = new Tenant.RoleAssignment();
                        found.principalId = principalId;
                        w.roleAssignments.add(found);
                    }
                    if (!found.roleDefIds.contains(roleDefId)) {
                        found.roleDefIds.add(roleDefId);
                    }
                } else if (found != null) {
                    found.roleDefIds.remove((Integer) roleDefId);
                    if (found.roleDefIds.isEmpty()) {
                        w.roleAssignments.remove(found);
                    }
                }
                ObjectNode o = Json.obj();
                o.putNull(s0.lower().equals("addroleassignment") ? "AddRoleAssignment" : "RemoveRoleAssignment");
                return Resp.verbose(200, d(o));
            }
            default:
                throw badSegment(s0);
        }
    }

    private ObjectNode roleAssignment(Tenant.Web w, Tenant.RoleAssignment a, boolean member, boolean bindings) {
        String uri = api(w) + "/RoleAssignments/GetByPrincipalId(" + a.principalId + ")";
        ObjectNode o = Json.obj();
        o.set("__metadata", md(uri, "SP.RoleAssignment"));
        ObjectNode p = principal(w, a.principalId);
        o.set("Member", member && p != null ? p : deferred(uri + "/Member"));
        if (bindings) {
            ObjectNode defs = Json.obj();
            ArrayNode results = defs.putArray("results");
            for (Integer def : a.roleDefIds) {
                results.add(roleDefinition(w, def));
            }
            o.set("RoleDefinitionBindings", defs);
        } else {
            o.set("RoleDefinitionBindings", deferred(uri + "/RoleDefinitionBindings"));
        }
        o.put("PrincipalId", a.principalId);
        return o;
    }
}
