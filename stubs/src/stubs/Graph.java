/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: the Microsoft Graph v1.0 API under
 * {@code /v1.0}. Sites and sub-sites, drives, lists with their columns, content types, column
 * links and items (with {@code $select}, {@code $expand=fields(...)}/{@code driveItem}/{@code drive},
 * {@code $filter=<property> eq '<value>'} and {@code $top}), list, column and item creation, field
 * updates, users, and the OneDrive requests on drives (drive, delta, children, content, folders,
 * uploads). Collections are paged with "@odata.nextLink" ({@code stubs.page.size} items a page,
 * 2 by default, fewer when {@code $top} asks so).
 */
final class Graph {

    private static final String NOT_DOCUMENT_LIBRARY = "Cannot request driveItem for an item that is not in a document library";

    private final Tenant t;
    /**
     * Collections are paged at two items unless the stubs.page.size system property sets another
     * size. Microsoft Graph uses much larger pages, so results here split into pages after very
     * few items.
     */
    private final int pageSize = Integer.getInteger("stubs.page.size", 2);

    Graph(Tenant tenant) {
        this.t = tenant;
    }

    Resp handle(Req r) {
        List<String> s = new ArrayList<>();
        for (String part : r.path.substring("/v1.0".length()).split("/")) {
            if (!part.isEmpty()) {
                s.add(part);
            }
        }
        if (s.isEmpty()) {
            throw notFound("The resource \"/\" does not exist.");
        }
        switch (s.get(0).toLowerCase(Locale.ROOT)) {
            case "sites":
                return sites(r, s);
            case "drives":
                return drives(r, s);
            case "users":
                return users(r, s);
            default:
                throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(0) + "'.");
        }
    }

    // ================================================================== sites

    private Resp sites(Req r, List<String> s) {
        if (s.size() == 1) {
            requireMethod(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.SiteColl c : t.collections) {
                all.add(site(c.root, expand(r).containsKey("drive")));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.Web w = s.get(1).equalsIgnoreCase("root") && !t.collections.isEmpty() ? t.collections.get(0).root
                : t.webByGraphId(s.get(1));
        if (w == null) {
            throw notFound("Requested site could not be found");
        }
        if (s.size() == 2) {
            requireMethod(r, "GET");
            return Resp.json(200, project(site(w, expand(r).containsKey("drive")), r));
        }
        String what = s.get(2).toLowerCase(Locale.ROOT);
        switch (what) {
            case "sites": {
                requireMethod(r, "GET");
                List<JsonNode> all = new ArrayList<>();
                for (Tenant.Web sub : w.subwebs) {
                    all.add(site(sub, expand(r).containsKey("drive")));
                }
                return page(r, projectAll(r, filter(r, all)));
            }
            case "drive": {
                requireMethod(r, "GET");
                Tenant.SpList l = defaultLibrary(w);
                if (l == null) {
                    throw notFound("Item not found");
                }
                return Resp.json(200, project(drive(l.drive), r));
            }
            case "drives": {
                requireMethod(r, "GET");
                List<JsonNode> all = new ArrayList<>();
                for (Tenant.SpList l : w.lists) {
                    if (l.isLibrary() && !l.hidden) {
                        all.add(drive(l.drive));
                    }
                }
                return page(r, projectAll(r, filter(r, all)));
            }
            case "lists":
                return lists(r, s, w);
            default:
                throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(2) + "'.");
        }
    }

    Tenant.SpList defaultLibrary(Tenant.Web w) {
        Tenant.SpList first = null;
        for (Tenant.SpList l : w.lists) {
            if (l.isLibrary()) {
                if (l.name.equalsIgnoreCase("Shared Documents")) {
                    return l;
                }
                if (first == null) {
                    first = l;
                }
            }
        }
        return first;
    }

    ObjectNode site(Tenant.Web w, boolean expandDrive) {
        ObjectNode o = Json.obj();
        o.put("createdDateTime", w.created.toString());
        o.put("description", w.description);
        o.put("id", t.graphSiteId(w));
        o.put("lastModifiedDateTime", w.modified.toString());
        o.put("name", w.name());
        o.put("webUrl", t.webUrl(w));
        o.put("displayName", w.title);
        if (w.parent == null) {
            o.putObject("root");
            o.putObject("siteCollection").put("hostname", Tenant.HOST);
        }
        ObjectNode ids = o.putObject("sharepointIds");
        ids.put("siteId", w.coll.id);
        ids.put("siteUrl", t.webUrl(w));
        ids.put("tenantId", t.tenantId);
        ids.put("webId", w.id);
        if (expandDrive) {
            Tenant.SpList l = defaultLibrary(w);
            if (l != null) {
                o.set("drive", drive(l.drive));
            }
        }
        return o;
    }

    // ================================================================== lists

    private Resp lists(Req r, List<String> s, Tenant.Web w) {
        if (s.size() == 3) {
            if (r.method.equals("POST")) {
                return createList(r, w);
            }
            requireMethod(r, "GET");
            boolean expandDrive = expand(r).containsKey("drive");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.SpList l : w.lists) {
                all.add(list(l, expandDrive));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.SpList l = t.listByGraphKey(w, s.get(3));
        if (l == null) {
            throw notFound("List not found");
        }
        if (s.size() == 4) {
            if (r.method.equals("DELETE")) {
                w.lists.remove(l);
                if (l.drive != null) {
                    t.drives.remove(l.drive.id);
                }
                return Resp.noContent();
            }
            requireMethod(r, "GET");
            return Resp.json(200, project(list(l, expand(r).containsKey("drive")), r));
        }
        String what = s.get(4).toLowerCase(Locale.ROOT);
        switch (what) {
            case "columns":
                return columns(r, s, l);
            case "contenttypes":
                return contentTypes(r, s, l);
            case "items":
                return items(r, s, l);
            case "drive":
                requireMethod(r, "GET");
                if (l.drive == null) {
                    throw notFound("Item not found");
                }
                return Resp.json(200, project(drive(l.drive), r));
            default:
                throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(4) + "'.");
        }
    }

    private Resp createList(Req r, Tenant.Web w) {
        JsonNode b = r.json();
        String displayName = Fields.text(b, "displayName");
        if (displayName == null || displayName.isBlank()) {
            throw new ApiError(400, "invalidRequest", "The displayName of a list must be given.");
        }
        if (t.listByTitle(w, displayName) != null) {
            throw new ApiError(409, "nameAlreadyExists", "The specified name is already in use.");
        }
        String template = b.path("list").path("template").asText("genericList");
        if (Tenant.baseTemplateOf(template) < 0) {
            throw new ApiError(400, "invalidRequest", "Invalid template: '" + template + "'");
        }
        String name = Fields.text(b, "name");
        if (name == null || name.isBlank()) {
            name = displayName;
        }
        name = name.replaceAll("[\"#%&*:<>?\\\\/{|}~]", "").trim();
        if (name.isEmpty()) {
            name = "List";
        }
        String unique = name;
        for (int i = 1; nameInUse(w, unique); i++) {
            unique = name + i;
        }
        Tenant.SpList l = t.createList(w, t.newGuid(), unique, displayName, Fields.text(b, "description"), template,
                r.actor, Tenant.now());
        l.hidden = b.path("list").path("hidden").asBoolean(false);
        for (JsonNode c : b.path("columns")) {
            Tenant.Field f = Fields.fromGraphColumn(c);
            if (f != null && f.internalName != null) {
                checkLookup(w, f);
                t.addField(l, f);
            }
        }
        return Resp.json(201, list(l, l.isLibrary()));
    }

    private boolean nameInUse(Tenant.Web w, String name) {
        for (Tenant.SpList l : w.lists) {
            if (l.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    ObjectNode list(Tenant.SpList l, boolean expandDrive) {
        ObjectNode o = Json.obj();
        String etag = "\"" + l.id + "," + (l.fields.size() + l.items.size()) + "\"";
        o.put("@odata.etag", etag);
        o.put("createdDateTime", l.created.toString());
        o.put("description", l.description);
        o.put("eTag", etag);
        o.put("id", l.id);
        o.put("lastModifiedDateTime", l.modified.toString());
        o.put("name", l.name);
        o.put("webUrl", t.baseUrl + encodePath(l.rootFolderUrl()));
        o.put("displayName", l.title);
        o.set("createdBy", creator(l.web.coll, l.creatorUpn, l.creatorAppId));
        o.set("lastModifiedBy", creator(l.web.coll, l.creatorUpn, l.creatorAppId));
        o.putObject("parentReference").put("siteId", t.graphSiteId(l.web));
        ObjectNode info = o.putObject("list");
        // contentTypesEnabled is always false here, whatever the list. Graph reports each list's
        // own setting.
        info.put("contentTypesEnabled", false);
        info.put("hidden", l.hidden);
        info.put("template", l.template);
        ObjectNode ids = o.putObject("sharepointIds");
        ids.put("listId", l.id);
        ids.put("siteId", l.web.coll.id);
        ids.put("siteUrl", t.webUrl(l.web));
        ids.put("tenantId", t.tenantId);
        ids.put("webId", l.web.id);
        if (l.system) {
            o.putObject("system");
        }
        if (expandDrive && l.drive != null) {
            o.set("drive", drive(l.drive));
        }
        return o;
    }

    /** createdBy of a list: its creating user, or for an application "SharePoint App". */
    private ObjectNode creator(Tenant.SiteColl c, String upn, String appId) {
        ObjectNode o = Json.obj();
        if (upn != null) {
            Tenant.DirUser d = t.dirUser(upn);
            ObjectNode u = o.putObject("user");
            if (d != null) {
                u.put("email", d.mail == null ? d.upn : d.mail);
                u.put("id", d.id);
                u.put("displayName", d.displayName);
            } else {
                u.put("email", upn);
                u.put("displayName", upn);
            }
        } else if (appId != null) {
            ObjectNode a = o.putObject("application");
            a.put("id", appId);
            a.put("displayName", "SharePoint App");
            o.putObject("user").put("displayName", "SharePoint App");
        } else {
            o.putObject("user").put("displayName", "System Account");
        }
        return o;
    }

    private ObjectNode identity(Tenant.SiteColl c, int siteUserId) {
        ObjectNode o = Json.obj();
        Tenant.SiteUser u = t.siteUser(c, siteUserId);
        ObjectNode user = o.putObject("user");
        if (u == null) {
            user.put("displayName", "System Account");
        } else {
            if (u.email != null && !u.email.isEmpty()) {
                user.put("email", u.email);
            }
            if (u.dirUserId != null) {
                user.put("id", u.dirUserId);
            }
            user.put("displayName", u.title);
        }
        return o;
    }

    private ObjectNode identity(Tenant.SiteColl c, String upn) {
        if (upn != null) {
            Tenant.SiteUser u = t.siteUserByLogin(c, Tenant.claims(upn));
            if (u != null) {
                return identity(c, u.id);
            }
        }
        return identity(c, -1);
    }

    // ================================================================== columns, content types

    private Resp columns(Req r, List<String> s, Tenant.SpList l) {
        if (s.size() == 5) {
            if (r.method.equals("POST")) {
                JsonNode b = r.json();
                Tenant.Field f = Fields.fromGraphColumn(b);
                if (f == null) {
                    throw new ApiError(400, "invalidRequest", "One of the provided arguments is not acceptable.");
                }
                if (f.internalName == null || f.internalName.isBlank()) {
                    throw new ApiError(400, "invalidRequest", "The name of a column must be given.");
                }
                f.internalName = Tenant.encodeName(f.internalName);
                if (l.fieldIgnoringCase(f.internalName) != null) {
                    throw new ApiError(409, "nameAlreadyExists", "A field or property with the name '" + f.internalName
                            + "' already exists in the list.");
                }
                checkLookup(l.web, f);
                t.addField(l, f);
                return Resp.json(201, Fields.graphColumn(t, l, f));
            }
            requireMethod(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.Field f : l.fields) {
                all.add(Fields.graphColumn(t, l, f));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.Field f = l.fieldById(s.get(5));
        if (f == null) {
            f = l.field(s.get(5));
        }
        if (f == null) {
            throw notFound("Column not found");
        }
        requireMethod(r, "GET");
        return Resp.json(200, project(Fields.graphColumn(t, l, f), r));
    }

    private void checkLookup(Tenant.Web w, Tenant.Field f) {
        if (f.kind.equals("lookup") && (f.lookupListId == null || t.listById(w, f.lookupListId) == null)) {
            throw new ApiError(400, "invalidRequest", "The lookup list '" + f.lookupListId + "' does not exist in the site.");
        }
        if (f.kind.equals("lookup")) {
            f.lookupListId = t.listById(w, f.lookupListId).id;
        }
    }

    private Resp contentTypes(Req r, List<String> s, Tenant.SpList l) {
        requireMethod(r, "GET");
        if (s.size() == 5) {
            List<JsonNode> all = new ArrayList<>();
            for (int i = 0; i < l.contentTypes.size(); i++) {
                all.add(contentType(l.contentTypes.get(i), i));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.ContentType ct = t.contentType(l, s.get(5));
        if (ct == null) {
            throw notFound("Content type not found");
        }
        if (s.size() == 6) {
            return Resp.json(200, project(contentType(ct, l.contentTypes.indexOf(ct)), r));
        }
        if (!s.get(6).equalsIgnoreCase("columnLinks")) {
            throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(6) + "'.");
        }
        List<JsonNode> all = new ArrayList<>();
        for (String fieldId : ct.fieldIds) {
            Tenant.Field f = l.fieldById(fieldId);
            if (f != null) {
                ObjectNode link = Json.obj();
                link.put("id", f.id);
                link.put("name", f.internalName);
                all.add(link);
            }
        }
        return page(r, projectAll(r, all));
    }

    private ObjectNode contentType(Tenant.ContentType ct, int index) {
        ObjectNode o = Json.obj();
        o.put("id", ct.id);
        o.put("description", ct.description);
        o.put("group", ct.group);
        o.put("hidden", ct.hidden);
        o.put("name", ct.name);
        o.put("parentId", ct.parentId);
        o.put("readOnly", ct.readOnly);
        o.put("sealed", ct.sealed);
        ObjectNode order = o.putObject("order");
        order.put("default", index == 0);
        order.put("position", index);
        return o;
    }

    // ================================================================== items

    private Resp items(Req r, List<String> s, Tenant.SpList l) {
        Map<String, Map<String, String>> expand = expand(r);
        if (s.size() == 5) {
            if (r.method.equals("POST")) {
                return createItem(r, l);
            }
            requireMethod(r, "GET");
            if (expand.containsKey("driveItem") && !l.isLibrary()) {
                throw new ApiError(400, "invalidRequest", NOT_DOCUMENT_LIBRARY);
            }
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.Item i : l.items) {
                all.add(listItem(l, i, expand));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.Item i = itemOf(l, s.get(5));
        if (s.size() == 6) {
            if (r.method.equals("DELETE")) {
                deleteItem(l, i);
                return Resp.noContent();
            }
            if (r.method.equals("PATCH")) {
                JsonNode b = r.json();
                if (b.has("fields")) {
                    writeFields(l, i, b.get("fields"), r.actor);
                }
                return Resp.json(200, listItem(l, i, Collections.singletonMap("fields", Collections.emptyMap())));
            }
            requireMethod(r, "GET");
            if (expand.containsKey("driveItem") && !l.isLibrary()) {
                throw new ApiError(400, "invalidRequest", NOT_DOCUMENT_LIBRARY);
            }
            return Resp.json(200, project(listItem(l, i, expand), r));
        }
        String what = s.get(6).toLowerCase(Locale.ROOT);
        if (what.equals("fields")) {
            if (r.method.equals("PATCH")) {
                writeFields(l, i, r.json(), r.actor);
            } else {
                requireMethod(r, "GET");
            }
            return Resp.json(200, fields(l, i, selectSet(r.param("$select"))));
        }
        if (what.equals("driveitem")) {
            requireMethod(r, "GET");
            if (!l.isLibrary()) {
                throw new ApiError(400, "invalidRequest", NOT_DOCUMENT_LIBRARY);
            }
            return Resp.json(200, project(driveItem(i.driveItem), r));
        }
        throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(6) + "'.");
    }

    private Tenant.Item itemOf(Tenant.SpList l, String key) {
        Tenant.Item i = null;
        try {
            i = l.item(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            // not a number
        }
        if (i == null) {
            throw notFound("Item not found");
        }
        return i;
    }

    private void deleteItem(Tenant.SpList l, Tenant.Item i) {
        if (i.driveItem != null) {
            t.deleteDriveItem(i.driveItem);
        } else {
            l.items.remove(i);
        }
    }

    private Resp createItem(Req r, Tenant.SpList l) {
        if (l.isLibrary()) {
            throw new ApiError(400, "invalidRequest",
                    "Files and folders should only be added to a DocumentLibrary via the OneDrive API");
        }
        JsonNode b = r.json();
        Tenant.SiteUser author = t.actorSiteUser(l.web.coll, r.actor);
        // check every value before the item exists
        Tenant.Item probe = new Tenant.Item();
        probe.id = -1;
        if (b.has("fields")) {
            applyGraphFields(l, probe, b.get("fields"));
        }
        Tenant.Item i = t.createItem(l, author, Tenant.now());
        i.values.putAll(probe.values);
        if (b.hasNonNull("contentType") && b.get("contentType").hasNonNull("id")) {
            Tenant.ContentType ct = t.contentType(l, b.get("contentType").get("id").asText());
            if (ct != null) {
                i.contentTypeId = ct.id;
            }
        }
        return Resp.json(201, listItem(l, i, Collections.singletonMap("fields", Collections.emptyMap())));
    }

    private void writeFields(Tenant.SpList l, Tenant.Item i, JsonNode fields, Tenant.Actor actor) {
        Tenant.Item probe = new Tenant.Item();
        probe.id = i.id;
        probe.values.putAll(i.values);
        applyGraphFields(l, probe, fields);
        i.values.clear();
        i.values.putAll(probe.values);
        i.modified = Tenant.now();
        i.editorId = t.actorSiteUser(l.web.coll, actor).id;
        i.version++;
        l.modified = i.modified;
    }

    /** Applies Graph field values ("<name>" and "<name>LookupId") to the item's values. */
    private void applyGraphFields(Tenant.SpList l, Tenant.Item i, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.properties().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String name = e.getKey();
            if (name.contains("@")) {
                continue;
            }
            Tenant.Field f = l.field(name);
            boolean ids = false;
            if (f == null && name.endsWith("LookupId")) {
                Tenant.Field lookup = l.field(name.substring(0, name.length() - "LookupId".length()));
                if (lookup != null && (lookup.kind.equals("lookup") || lookup.kind.equals("user"))) {
                    f = lookup;
                    ids = true;
                }
            }
            if (f == null) {
                throw new ApiError(400, "invalidRequest", "Field '" + name + "' is not recognized");
            }
            if (f.readOnly || f.kind.equals("computed") || f.kind.equals("counter") || f.locationPart != null) {
                throw new ApiError(400, "invalidRequest", "Field '" + name + "' is read-only");
            }
            Object value = Fields.store(t, l, f, e.getValue(), ids);
            if (value == null) {
                i.values.remove(f.internalName);
            } else {
                i.values.put(f.internalName, value);
            }
        }
        SpRest.checkUnique(l, i);
    }

    ObjectNode listItem(Tenant.SpList l, Tenant.Item i, Map<String, Map<String, String>> expand) {
        ObjectNode o = Json.obj();
        String etag = "\"" + i.uniqueId.toUpperCase(Locale.ROOT) + "," + i.version + "\"";
        o.put("@odata.etag", etag);
        o.put("createdDateTime", i.created.toString());
        o.put("eTag", etag);
        o.put("id", String.valueOf(i.id));
        o.put("lastModifiedDateTime", i.modified.toString());
        o.put("webUrl", i.driveItem != null ? t.baseUrl + encodePath(l.rootFolderUrl() + Tenant.path(i.driveItem))
                : t.baseUrl + encodePath(l.rootFolderUrl()) + "/" + i.id + "_.000");
        o.set("createdBy", identity(l.web.coll, i.authorId));
        o.set("lastModifiedBy", identity(l.web.coll, i.editorId));
        ObjectNode parent = o.putObject("parentReference");
        parent.put("id", l.id);
        parent.put("siteId", t.graphSiteId(l.web));
        Tenant.ContentType ct = t.contentType(l, i.contentTypeId);
        ObjectNode cti = o.putObject("contentType");
        cti.put("id", i.contentTypeId);
        cti.put("name", ct == null ? "Item" : ct.name);
        ObjectNode ids = o.putObject("sharepointIds");
        ids.put("listId", l.id);
        ids.put("listItemId", String.valueOf(i.id));
        ids.put("listItemUniqueId", i.uniqueId);
        ids.put("siteId", l.web.coll.id);
        ids.put("siteUrl", t.webUrl(l.web));
        ids.put("tenantId", t.tenantId);
        ids.put("webId", l.web.id);
        if (expand.containsKey("fields")) {
            o.set("fields", fields(l, i, selectSet(expand.get("fields").get("$select"))));
        }
        if (expand.containsKey("driveItem")) {
            if (!l.isLibrary()) {
                throw new ApiError(400, "invalidRequest", NOT_DOCUMENT_LIBRARY);
            }
            o.set("driveItem", driveItem(i.driveItem));
        }
        return o;
    }

    /** The fieldValueSet of an item: by default every field with a value (lookups and people as
     * "&lt;name&gt;LookupId"); with a select list the fields named, lookups with their values. */
    ObjectNode fields(Tenant.SpList l, Tenant.Item i, Set<String> select) {
        ObjectNode o = Json.obj();
        o.put("@odata.etag", "\"" + i.uniqueId.toUpperCase(Locale.ROOT) + "," + i.version + "\"");
        if (select == null) {
            o.put("id", String.valueOf(i.id));
            for (Tenant.Field f : l.fields) {
                if (f.kind.equals("counter") || f.kind.equals("guid") || f.kind.equals("contenttypeid")
                        || (f.hidden && f.kind.equals("note"))) {
                    continue;
                }
                putValue(o, l, i, f, false);
            }
            if (i.driveItem != null) {
                o.put("ItemChildCount", String.valueOf(i.driveItem.folder ? t.children(i.driveItem).stream().filter(c -> !c.folder).count() : 0));
                o.put("FolderChildCount", String.valueOf(i.driveItem.folder ? t.children(i.driveItem).stream().filter(c -> c.folder).count() : 0));
            }
            return o;
        }
        for (String name : select) {
            if (name.equals("id")) {
                o.put("id", String.valueOf(i.id));
                continue;
            }
            Tenant.Field f = l.field(name);
            if (f != null) {
                putValue(o, l, i, f, true);
            } else if (name.endsWith("LookupId")) {
                Tenant.Field lookup = l.field(name.substring(0, name.length() - "LookupId".length()));
                if (lookup != null && (lookup.kind.equals("lookup") || lookup.kind.equals("user")) && !lookup.multi) {
                    Object v = SpRest.rawValue(t, l, i, lookup);
                    if (v instanceof List && !((List<?>) v).isEmpty()) {
                        o.put(name, String.valueOf(((List<?>) v).get(0)));
                    }
                }
            }
        }
        return o;
    }

    private void putValue(ObjectNode o, Tenant.SpList l, Tenant.Item i, Tenant.Field f, boolean selected) {
        Object v = SpRest.rawValue(t, l, i, f);
        if (v == null) {
            return;
        }
        String name = f.internalName;
        switch (f.kind) {
            case "lookup":
            case "user": {
                List<?> ids = (List<?>) v;
                if (ids.isEmpty()) {
                    return;
                }
                if (f.multi) {
                    ArrayNode a = o.putArray(name);
                    for (Object id : ids) {
                        ObjectNode x = a.addObject();
                        x.put("LookupId", (Integer) id);
                        x.put("LookupValue", Fields.lookupValue(t, l, f, (Integer) id));
                        if (f.kind.equals("user")) {
                            Tenant.SiteUser u = t.siteUser(l.web.coll, (Integer) id);
                            if (u != null) {
                                x.put("Email", u.email);
                            }
                        }
                    }
                } else if (selected) {
                    o.put(name, Fields.lookupValue(t, l, f, (Integer) ids.get(0)));
                } else {
                    o.put(name + "LookupId", String.valueOf(ids.get(0)));
                }
                return;
            }
            default:
                o.set(name, Fields.toNode(v));
        }
    }

    // ================================================================== drives

    private Resp drives(Req r, List<String> s) {
        if (s.size() < 2) {
            throw new ApiError(400, "invalidRequest", "A drive id must be given.");
        }
        Tenant.Drive d = t.drives.get(s.get(1));
        if (d == null) {
            throw notFound("The drive \"" + s.get(1) + "\" does not exist.");
        }
        if (s.size() == 2) {
            requireMethod(r, "GET");
            return Resp.json(200, project(drive(d), r));
        }
        String rest = String.join("/", s.subList(2, s.size()));
        // resolve "root", "root:/path:", "items/{id}", "items/{id}:/path:" and the action after them
        Tenant.DriveItem base;
        String after;
        if (rest.startsWith("root")) {
            base = d.root;
            after = rest.substring(4);
        } else if (rest.startsWith("items/")) {
            int end = 6;
            while (end < rest.length() && rest.charAt(end) != '/' && rest.charAt(end) != ':') {
                end++;
            }
            String id = rest.substring(6, end);
            base = id.equals("root") ? d.root : d.items.get(id);
            if (base == null || base.deleted) {
                throw notFound("Item not found");
            }
            after = rest.substring(end);
        } else {
            throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + s.get(2) + "'.");
        }
        String relPath = null;
        if (after.startsWith(":")) {
            int end = after.indexOf(':', 1);
            if (end < 0) {
                relPath = after.substring(1);
                after = "";
            } else {
                relPath = after.substring(1, end);
                after = after.substring(end + 1);
            }
        }
        String action = after.startsWith("/") ? after.substring(1) : after;
        if (action.equalsIgnoreCase("content") && r.method.equals("PUT")) {
            return upload(r, d, base, relPath);
        }
        Tenant.DriveItem item = relPath == null ? base : resolve(base, relPath);
        if (item == null) {
            throw notFound("Item not found");
        }
        switch (action.toLowerCase(Locale.ROOT)) {
            case "":
                return driveItemOp(r, d, item);
            case "delta":
                requireMethod(r, "GET");
                return delta(r, d);
            case "children":
                if (!item.folder) {
                    throw new ApiError(400, "invalidRequest", "The item is not a folder.");
                }
                if (r.method.equals("POST")) {
                    return createChild(r, d, item);
                }
                requireMethod(r, "GET");
                List<JsonNode> all = new ArrayList<>();
                for (Tenant.DriveItem c : t.children(item)) {
                    all.add(driveItem(c));
                }
                return page(r, projectAll(r, filter(r, all)));
            case "content":
                requireMethod(r, "GET");
                if (item.folder) {
                    throw new ApiError(400, "invalidRequest", "A folder has no content.");
                }
                return Resp.bytes(item.content, mimeType(item.name));
            case "listitem":
                requireMethod(r, "GET");
                if (item.listItem == null) {
                    throw notFound("Item not found");
                }
                return Resp.json(200, project(listItem(d.list, item.listItem, expand(r)), r));
            default:
                throw new ApiError(400, "BadRequest", "Resource not found for the segment '" + action + "'.");
        }
    }

    private Tenant.DriveItem resolve(Tenant.DriveItem base, String relPath) {
        Tenant.DriveItem current = base;
        for (String part : relPath.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current = t.child(current, part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private Resp driveItemOp(Req r, Tenant.Drive d, Tenant.DriveItem item) {
        switch (r.method) {
            case "GET": {
                ObjectNode o = driveItem(item);
                Map<String, String> listItemOptions = expand(r).get("listItem");
                if (listItemOptions != null && item.listItem != null) {
                    Map<String, Map<String, String>> inner = new LinkedHashMap<>();
                    String nested = listItemOptions.get("$expand");
                    if (nested != null && nested.startsWith("fields")) {
                        inner.put("fields", Collections.emptyMap());
                    }
                    o.set("listItem", listItem(d.list, item.listItem, inner));
                }
                return Resp.json(200, project(o, r));
            }
            case "DELETE":
                if (item.parent == null) {
                    throw new ApiError(403, "accessDenied", "The root of a drive cannot be deleted.");
                }
                t.deleteDriveItem(item);
                return Resp.noContent();
            case "PATCH": {
                JsonNode b = r.json();
                Tenant.DriveItem parent = item.parent;
                if (b.path("parentReference").hasNonNull("id")) {
                    parent = d.items.get(b.get("parentReference").get("id").asText());
                    if (parent == null || parent.deleted || !parent.folder) {
                        throw notFound("Item not found");
                    }
                }
                String name = b.hasNonNull("name") ? b.get("name").asText() : item.name;
                Tenant.DriveItem clash = t.child(parent, name);
                if (clash != null && clash != item) {
                    throw new ApiError(409, "nameAlreadyExists", "The specified item name already exists.");
                }
                item.name = name;
                item.parent = parent;
                item.modified = Tenant.now();
                item.seq = t.changeSeq++;
                t.touchAncestors(parent, item.modified);
                return Resp.json(200, driveItem(item));
            }
            default:
                throw new ApiError(405, "invalidRequest", "The method " + r.method + " is not allowed here.");
        }
    }

    private Resp createChild(Req r, Tenant.Drive d, Tenant.DriveItem parent) {
        JsonNode b = r.json();
        String name = Fields.text(b, "name");
        if (name == null || name.isBlank()) {
            throw new ApiError(400, "invalidRequest", "The name of an item must be given.");
        }
        String behaviour = b.hasNonNull("@microsoft.graph.conflictBehavior") ? b.get("@microsoft.graph.conflictBehavior").asText()
                : r.param("@microsoft.graph.conflictBehavior");
        behaviour = behaviour == null ? "fail" : behaviour;
        Tenant.DriveItem existing = t.child(parent, name);
        if (existing != null) {
            switch (behaviour) {
                case "replace":
                    t.deleteDriveItem(existing);
                    break;
                case "rename":
                    name = freeName(parent, name);
                    break;
                default:
                    throw new ApiError(409, "nameAlreadyExists", "The specified item name already exists.");
            }
        }
        Tenant.SiteUser author = t.actorSiteUser(d.list.web.coll, r.actor);
        boolean folder = !b.has("file");
        Tenant.DriveItem created = t.createDriveItem(d, parent, name, folder, new byte[0], author, Tenant.now(), false);
        return Resp.json(201, driveItem(created));
    }

    private String freeName(Tenant.DriveItem parent, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; t.child(parent, candidate) != null; i++) {
            candidate = stem + " " + i + ext;
        }
        return candidate;
    }

    private Resp upload(Req r, Tenant.Drive d, Tenant.DriveItem base, String relPath) {
        Tenant.SiteUser author = t.actorSiteUser(d.list.web.coll, r.actor);
        if (relPath == null) {
            if (base.folder) {
                throw new ApiError(400, "invalidRequest", "A folder has no content.");
            }
            t.updateContent(base, r.body, author);
            return Resp.json(200, driveItem(base));
        }
        List<String> parts = new ArrayList<>();
        for (String p : relPath.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        if (parts.isEmpty()) {
            throw new ApiError(400, "invalidRequest", "The name of an item must be given.");
        }
        Tenant.DriveItem parent = base;
        for (String folder : parts.subList(0, parts.size() - 1)) {
            Tenant.DriveItem next = t.child(parent, folder);
            if (next == null) {
                next = t.createDriveItem(d, parent, folder, true, null, author, Tenant.now(), false);
            }
            parent = next;
        }
        String name = parts.get(parts.size() - 1);
        String behaviour = r.param("@microsoft.graph.conflictBehavior");
        Tenant.DriveItem existing = t.child(parent, name);
        if (existing != null) {
            if ("fail".equals(behaviour)) {
                throw new ApiError(409, "nameAlreadyExists", "The specified item name already exists.");
            }
            if ("rename".equals(behaviour)) {
                name = freeName(parent, name);
            } else if (existing.folder) {
                throw new ApiError(409, "nameAlreadyExists", "A folder with the specified name already exists.");
            } else {
                t.updateContent(existing, r.body, author);
                return Resp.json(200, driveItem(existing));
            }
        }
        Tenant.DriveItem created = t.createDriveItem(d, parent, name, false, r.body, author, Tenant.now(), false);
        return Resp.json(201, driveItem(created));
    }

    /** The delta of a drive: every item (root first, parents before children), or with ?token=N the
     * items changed or deleted after N; the last page carries "@odata.deltaLink". */
    private Resp delta(Req r, Tenant.Drive d) {
        String token = r.param("token");
        String snapshotParam = r.param("snapshot");
        // The delta token in this stub is the plain change sequence number, and any other
        // non-numeric token except latest gives 410. Graph hands out opaque delta tokens.
        long snapshot = snapshotParam != null ? Long.parseLong(snapshotParam) : t.changeSeq - 1;
        long since = -1;
        if (token != null && !token.isEmpty()) {
            if (token.equals("latest")) {
                since = snapshot;
            } else {
                try {
                    since = Long.parseLong(token);
                } catch (NumberFormatException e) {
                    throw new ApiError(410, "resyncRequired", "The delta token is not valid; resynchronize.");
                }
            }
        }
        List<Tenant.DriveItem> ordered = new ArrayList<>();
        order(d, d.root, ordered);
        List<JsonNode> all = new ArrayList<>();
        for (Tenant.DriveItem di : ordered) {
            if (di.seq > snapshot) {
                continue;
            }
            if (since < 0 ? !di.deleted : di.seq > since) {
                all.add(driveItem(di));
            }
        }
        all = projectAll(r, all);
        int skip = intParam(r, "$skiptoken", 0);
        int size = Math.min(intParam(r, "$top", Integer.MAX_VALUE), pageSize);
        ObjectNode answer = Json.obj();
        answer.put("@odata.context", t.baseUrl + "/v1.0/$metadata#Collection(driveItem)");
        ArrayNode value = answer.putArray("value");
        all.subList(Math.min(skip, all.size()), Math.min(skip + size, all.size())).forEach(value::add);
        if (skip + size < all.size()) {
            Map<String, String> replace = new LinkedHashMap<>();
            replace.put("$skiptoken", String.valueOf(skip + size));
            replace.put("snapshot", String.valueOf(snapshot));
            answer.put("@odata.nextLink", link(r, replace));
        } else {
            answer.put("@odata.deltaLink", t.baseUrl + "/v1.0/drives/" + d.id + "/root/delta?token=" + snapshot);
        }
        return Resp.json(200, answer);
    }

    private void order(Tenant.Drive d, Tenant.DriveItem parent, List<Tenant.DriveItem> result) {
        result.add(parent);
        for (Tenant.DriveItem di : d.items.values()) {
            if (di.parent == parent) {
                order(d, di, result);
            }
        }
    }

    ObjectNode drive(Tenant.Drive d) {
        Tenant.SpList l = d.list;
        ObjectNode o = Json.obj();
        o.put("createdDateTime", l.created.toString());
        o.put("description", l.description);
        o.put("id", d.id);
        o.put("lastModifiedDateTime", l.modified.toString());
        o.put("name", l.title);
        o.put("webUrl", t.baseUrl + encodePath(l.rootFolderUrl()));
        o.put("driveType", "documentLibrary");
        o.set("createdBy", creator(l.web.coll, l.creatorUpn, l.creatorAppId));
        ObjectNode owner = o.putObject("owner");
        Tenant.SiteUser admin = null;
        for (Tenant.SiteUser u : l.web.coll.users) {
            if (u.siteAdmin) {
                admin = u;
                break;
            }
        }
        ObjectNode user = owner.putObject("user");
        if (admin != null) {
            user.put("email", admin.email);
            if (admin.dirUserId != null) {
                user.put("id", admin.dirUserId);
            }
            user.put("displayName", admin.title);
        } else {
            user.put("displayName", "System Account");
        }
        ObjectNode quota = o.putObject("quota");
        long used = t.driveSize(d);
        // The quota is mostly fixed here: total is a constant and deleted is always 0, with only
        // used summed from the file bytes. Graph reports the library's actual storage quota.
        long total = 27487790694400L;
        quota.put("deleted", 0);
        quota.put("remaining", total - used);
        quota.put("state", "normal");
        quota.put("total", total);
        quota.put("used", used);
        return o;
    }

    ObjectNode driveItem(Tenant.DriveItem di) {
        ObjectNode o = Json.obj();
        String unique = di.uniqueId.toUpperCase(Locale.ROOT);
        o.put("createdDateTime", di.created.toString());
        o.put("eTag", "\"{" + unique + "}," + di.version + "\"");
        o.put("id", di.id);
        o.put("lastModifiedDateTime", di.modified.toString());
        o.put("name", di.name);
        o.put("webUrl", t.baseUrl + encodePath(di.drive.list.rootFolderUrl() + Tenant.path(di)));
        o.put("cTag", "\"c:{" + unique + "}," + di.version + "\"");
        o.put("size", size(di));
        o.set("createdBy", identity(di.drive.list.web.coll, di.creatorUpn));
        o.set("lastModifiedBy", identity(di.drive.list.web.coll, di.modifierUpn));
        ObjectNode parent = o.putObject("parentReference");
        parent.put("driveType", "documentLibrary");
        parent.put("driveId", di.drive.id);
        if (di.parent != null) {
            parent.put("id", di.parent.id);
            parent.put("name", di.parent.parent == null ? di.drive.list.title : di.parent.name);
            parent.put("path", "/drives/" + di.drive.id + "/root:" + Tenant.path(di.parent));
            parent.put("siteId", di.drive.list.web.coll.id);
        }
        ObjectNode fsi = o.putObject("fileSystemInfo");
        fsi.put("createdDateTime", di.created.toString());
        fsi.put("lastModifiedDateTime", di.modified.toString());
        if (di.folder) {
            o.putObject("folder").put("childCount", di.deleted ? 0 : t.children(di).size());
        } else {
            ObjectNode file = o.putObject("file");
            file.put("mimeType", mimeType(di.name));
            // This is not the QuickXorHash algorithm Graph computes over the file bytes. It
            // Base64-encodes the hex of the array's Java hash code, zero-padded to 20 bytes, so it
            // will not match a QuickXorHash computed locally from the same content.
            file.putObject("hashes").put("quickXorHash", Base64.getEncoder().encodeToString(
                    Arrays.copyOf(Integer.toHexString(Arrays.hashCode(di.content)).getBytes(), 20)));
        }
        if (di.parent == null) {
            o.putObject("root");
        }
        if (di.deleted) {
            o.putObject("deleted").put("state", "deleted");
        }
        if (di.listItem != null) {
            ObjectNode ids = o.putObject("sharepointIds");
            ids.put("listId", di.drive.list.id);
            ids.put("listItemId", String.valueOf(di.listItem.id));
            ids.put("listItemUniqueId", di.uniqueId);
            ids.put("siteId", di.drive.list.web.coll.id);
            ids.put("webId", di.drive.list.web.id);
        }
        return o;
    }

    private long size(Tenant.DriveItem di) {
        if (!di.folder) {
            return di.content.length;
        }
        long size = 0;
        for (Tenant.DriveItem c : t.children(di)) {
            size += size(c);
        }
        return size;
    }

    static String mimeType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "txt":
                return "text/plain";
            case "md":
                return "text/markdown";
            case "csv":
                return "text/csv";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "html":
            case "htm":
                return "text/html";
            case "pdf":
                return "application/pdf";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default:
                return "application/octet-stream";
        }
    }

    // ================================================================== users

    private Resp users(Req r, List<String> s) {
        if (s.size() == 1) {
            if (r.method.equals("POST")) {
                JsonNode b = r.json();
                String upn = Fields.text(b, "userPrincipalName");
                // Only userPrincipalName is required in this stub. Graph's create user also
                // requires accountEnabled, displayName, mailNickname and passwordProfile, which
                // are defaulted or ignored here.
                if (upn == null || upn.isBlank()) {
                    throw new ApiError(400, "Request_BadRequest", "Property userPrincipalName is required.").graph();
                }
                if (t.dirUser(upn) != null) {
                    throw new ApiError(400, "Request_BadRequest",
                            "Another object with the same value for property userPrincipalName already exists.").graph();
                }
                Tenant.DirUser u = new Tenant.DirUser();
                u.id = t.newGuid();
                u.upn = upn;
                u.displayName = b.hasNonNull("displayName") ? b.get("displayName").asText() : upn;
                u.mailNickname = b.hasNonNull("mailNickname") ? b.get("mailNickname").asText() : upn.split("@")[0];
                u.mail = b.hasNonNull("mail") ? b.get("mail").asText() : null;
                u.accountEnabled = b.path("accountEnabled").asBoolean(true);
                t.users.add(u);
                return Resp.json(201, user(u));
            }
            requireMethod(r, "GET");
            List<JsonNode> all = new ArrayList<>();
            for (Tenant.DirUser u : t.users) {
                all.add(user(u));
            }
            return page(r, projectAll(r, filter(r, all)));
        }
        Tenant.DirUser u = t.dirUser(s.get(1));
        if (u == null) {
            throw new ApiError(404, "Request_ResourceNotFound", "Resource '" + s.get(1) + "' does not exist or one of its queried reference-property objects are not present.").graph();
        }
        requireMethod(r, "GET");
        return Resp.json(200, project(user(u), r));
    }

    private ObjectNode user(Tenant.DirUser u) {
        ObjectNode o = Json.obj();
        o.put("id", u.id);
        o.put("displayName", u.displayName);
        o.put("userPrincipalName", u.upn);
        if (u.mail == null) {
            o.putNull("mail");
        } else {
            o.put("mail", u.mail);
        }
        o.put("mailNickname", u.mailNickname == null ? u.upn.split("@")[0] : u.mailNickname);
        o.put("accountEnabled", u.accountEnabled);
        // businessPhones is always empty, and givenName and surname come from splitting
        // displayName at its first space. Graph returns the stored values of these properties,
        // with null givenName and surname when they were never set.
        o.putArray("businessPhones");
        String[] names = u.displayName.split(" ", 2);
        o.put("givenName", names[0]);
        o.put("surname", names.length > 1 ? names[1] : "");
        return o;
    }

    // ================================================================== query options

    private static void requireMethod(Req r, String method) {
        if (!r.method.equals(method)) {
            throw new ApiError(405, "invalidRequest", "The method " + r.method + " is not allowed here.");
        }
    }

    static ApiError notFound(String message) {
        return new ApiError(404, "itemNotFound", message).graph();
    }

    static Set<String> selectSet(String select) {
        if (select == null || select.isBlank()) {
            return null;
        }
        Set<String> result = new LinkedHashSet<>();
        for (String part : select.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** "$expand=fields($select=A,B),driveItem" as name to options. */
    static Map<String, Map<String, String>> expand(Req r) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (String value : r.params("$expand")) {
            for (String part : splitTopLevel(value, ',')) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                Map<String, String> options = new LinkedHashMap<>();
                int open = p.indexOf('(');
                String name = open >= 0 ? p.substring(0, open).trim() : p;
                if (open >= 0) {
                    String inner = p.substring(open + 1, p.lastIndexOf(')') > open ? p.lastIndexOf(')') : p.length());
                    for (String option : splitTopLevel(inner, ';')) {
                        int eq = option.indexOf('=');
                        if (eq > 0) {
                            String key = option.substring(0, eq).trim();
                            options.put(key.startsWith("$") ? key : "$" + key, option.substring(eq + 1).trim());
                        }
                    }
                }
                result.put(name, options);
            }
        }
        return result;
    }

    private static List<String> splitTopLevel(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == separator && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    /** Keeps the properties named by $select (with "id", annotations and expanded properties). */
    private ObjectNode project(ObjectNode full, Req r) {
        Set<String> select = selectSet(r.param("$select"));
        if (select == null) {
            return full;
        }
        Set<String> expanded = expand(r).keySet();
        ObjectNode o = Json.obj();
        Iterator<Map.Entry<String, JsonNode>> it = full.properties().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String k = e.getKey();
            if (select.contains(k) || k.equals("id") || k.startsWith("@") || expanded.contains(k)) {
                o.set(k, e.getValue());
            }
        }
        return o;
    }

    private List<JsonNode> projectAll(Req r, List<JsonNode> all) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode n : all) {
            result.add(project((ObjectNode) n, r));
        }
        return result;
    }

    /** Applies every "$filter=&lt;property&gt; eq '&lt;value&gt;'" (joined with "and"), ignoring case. */
    private List<JsonNode> filter(Req r, List<JsonNode> all) {
        List<Predicate<JsonNode>> conditions = new ArrayList<>();
        for (String value : r.params("$filter")) {
            // Only clauses of the form property eq value, joined by and, are understood here,
            // compared as text without regard to case. Operators and functions Graph accepts on
            // many properties, such as ne, or and startswith, give 400 in this stub.
            for (String term : value.split("(?i)\\s+and\\s+")) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("^\\s*([\\w/@.]+)\\s+eq\\s+(?:'((?:[^']|'')*)'|(\\S+))\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE)
                        .matcher(term);
                if (!m.matches()) {
                    throw new ApiError(400, "invalidRequest", "Invalid filter clause: " + term).graph();
                }
                String property = m.group(1);
                String expected = m.group(2) != null ? m.group(2).replace("''", "'") : m.group(3);
                conditions.add(node -> {
                    JsonNode v = node;
                    for (String p : property.split("/")) {
                        v = v.path(p);
                    }
                    return !v.isMissingNode() && !v.isNull() && v.asText().equalsIgnoreCase(expected);
                });
            }
        }
        if (conditions.isEmpty()) {
            return all;
        }
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode n : all) {
            if (conditions.stream().allMatch(c -> c.test(n))) {
                result.add(n);
            }
        }
        return result;
    }

    private static int intParam(Req r, String name, int defaultValue) {
        String v = r.param(name);
        if (v == null || v.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalidRequest", "Invalid value '" + v + "' of " + name).graph();
        }
    }

    /** One page of a collection, "@odata.nextLink" naming the next ($skiptoken is the offset). */
    private Resp page(Req r, List<JsonNode> all) {
        // $skiptoken is a plain numeric offset in this stub. Graph's skip tokens are opaque values
        // that only appear inside @odata.nextLink.
        int skip = intParam(r, "$skiptoken", 0);
        int top = intParam(r, "$top", Integer.MAX_VALUE);
        if (top <= 0) {
            top = Integer.MAX_VALUE;
        }
        int size = Math.min(top, pageSize);
        ObjectNode answer = Json.obj();
        answer.put("@odata.context", t.baseUrl + r.path);
        ArrayNode value = answer.putArray("value");
        all.subList(Math.min(skip, all.size()), Math.min(skip + size, all.size())).forEach(value::add);
        if (skip + size < all.size()) {
            answer.put("@odata.nextLink", link(r, Collections.singletonMap("$skiptoken", String.valueOf(skip + size))));
        }
        return Resp.json(200, answer);
    }

    /** This request's URL with the given query parameters set. */
    private String link(Req r, Map<String, String> replace) {
        List<String> params = new ArrayList<>();
        if (r.rawQuery != null) {
            for (String part : r.rawQuery.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                String name = Req.decode(eq >= 0 ? part.substring(0, eq) : part, true);
                if (!replace.containsKey(name)) {
                    params.add(part);
                }
            }
        }
        replace.forEach((k, v) -> params.add(k + "=" + v));
        return t.baseUrl + r.rawPath + "?" + String.join("&", params);
    }

    /** A server-relative path with each segment percent-encoded as SharePoint writes web URLs. */
    static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (char c : path.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || "/-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
            }
        }
        return sb.toString();
    }
}
