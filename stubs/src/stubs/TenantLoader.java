/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: builds the tenant from its JSON file
 * (stubs/tenant.json): directory users; top-level sites with their site users, groups, role
 * assignments, lists (columns, items with values, attachments and comments), document libraries
 * (folders and files) and sub-sites. Ids given in the file are kept; the others are derived from
 * names, so every start gives the same ids.
 */
final class TenantLoader {

    private final Tenant t;

    private TenantLoader(Tenant t) {
        this.t = t;
    }

    static Tenant load(Path file, String baseUrl) throws IOException {
        JsonNode root = Json.MAPPER.readTree(Files.readAllBytes(file));
        Tenant t = new Tenant(baseUrl);
        t.loading = true;
        new TenantLoader(t).load(root);
        t.loading = false;
        return t;
    }

    private void load(JsonNode root) {
        if (root.hasNonNull("tenantId")) {
            t.tenantId = root.get("tenantId").asText();
        }
        for (JsonNode u : root.path("users")) {
            Tenant.DirUser d = new Tenant.DirUser();
            d.upn = u.get("userPrincipalName").asText();
            d.id = u.hasNonNull("id") ? u.get("id").asText() : Tenant.guidFrom("user:" + d.upn);
            d.displayName = u.path("displayName").asText(d.upn);
            d.mail = u.hasNonNull("mail") ? u.get("mail").asText() : d.upn;
            d.mailNickname = d.upn.split("@")[0];
            t.users.add(d);
        }
        for (JsonNode s : root.path("sites")) {
            String path = s.get("path").asText();
            Instant created = instant(s, "created");
            String[] template = s.path("template").asText("STS#3").split("#");
            Tenant.DirUser owner = user(s.path("owner").asText(null));
            Tenant.SiteColl c = t.createCollection(
                    s.hasNonNull("id") ? s.get("id").asText() : Tenant.guidFrom("site:" + path),
                    s.hasNonNull("webId") ? s.get("webId").asText() : Tenant.guidFrom("web:" + path),
                    path, s.path("title").asText(), s.path("description").asText(""), template[0],
                    template.length > 1 ? Integer.parseInt(template[1]) : 0, s.path("language").asInt(1033), owner, created);
            for (JsonNode upn : s.path("siteUsers")) {
                t.ensureSiteUser(c, user(upn.asText()));
            }
            for (JsonNode g : s.path("groups")) {
                Tenant.SiteGroup group = new Tenant.SiteGroup();
                group.id = c.nextPrincipalId++;
                group.title = g.get("title").asText();
                group.description = g.path("description").asText("");
                group.ownerTitle = g.path("owner").asText(group.title);
                group.hiddenInUI = g.path("hidden").asBoolean(false);
                for (JsonNode m : g.path("members")) {
                    group.userIds.add(t.ensureSiteUser(c, user(m.asText())).id);
                }
                c.groups.add(group);
                addRoles(c.root, group.id, g.path("roles"));
            }
            loadWeb(c.root, s);
        }
    }

    private void loadWeb(Tenant.Web w, JsonNode s) {
        for (JsonNode a : s.path("roleAssignments")) {
            String principal = a.get("principal").asText();
            int id = -1;
            for (Tenant.SiteGroup g : w.coll.groups) {
                if (g.title.equalsIgnoreCase(principal)) {
                    id = g.id;
                }
            }
            if (id < 0) {
                id = t.ensureSiteUser(w.coll, user(principal)).id;
            }
            addRoles(w, id, a.path("roles"));
        }
        Tenant.DirUser owner = user(s.path("owner").asText(null));
        for (JsonNode l : s.path("lists")) {
            createList(w, l, owner);
        }
        for (JsonNode l : s.path("lists")) {
            resolveLookups(w, l);
        }
        for (JsonNode l : s.path("lists")) {
            fillList(w, l, owner);
        }
        for (JsonNode sub : s.path("subsites")) {
            String leaf = sub.get("path").asText();
            String path = w.path + "/" + leaf;
            String[] template = sub.path("template").asText("STS#0").split("#");
            Tenant.Web subweb = t.createSubweb(w, leaf, sub.hasNonNull("webId") ? sub.get("webId").asText() : Tenant.guidFrom("web:" + path),
                    sub.path("title").asText(leaf), sub.path("description").asText(""), template[0],
                    template.length > 1 ? Integer.parseInt(template[1]) : 0, sub.path("language").asInt(1033),
                    sub.path("uniquePermissions").asBoolean(false), instant(sub, "created"));
            loadWeb(subweb, sub.has("owner") ? sub : withOwner(sub, owner));
        }
    }

    private JsonNode withOwner(JsonNode sub, Tenant.DirUser owner) {
        if (owner == null) {
            return sub;
        }
        com.fasterxml.jackson.databind.node.ObjectNode copy = sub.deepCopy();
        copy.put("owner", owner.upn);
        return copy;
    }

    private void addRoles(Tenant.Web w, int principalId, JsonNode roles) {
        if (!roles.isArray() || roles.isEmpty()) {
            return;
        }
        Tenant.RoleAssignment a = null;
        for (Tenant.RoleAssignment x : w.roleAssignments) {
            if (x.principalId == principalId) {
                a = x;
            }
        }
        if (a == null) {
            a = new Tenant.RoleAssignment();
            a.principalId = principalId;
            w.roleAssignments.add(a);
        }
        for (JsonNode r : roles) {
            int id = Tenant.roleDefId(r.asText());
            if (!a.roleDefIds.contains(id)) {
                a.roleDefIds.add(id);
            }
        }
    }

    private Tenant.DirUser user(String upn) {
        if (upn == null) {
            return null;
        }
        Tenant.DirUser d = t.dirUser(upn);
        if (d == null) {
            throw new IllegalArgumentException("tenant.json names the unknown user " + upn);
        }
        return d;
    }

    private static Instant instant(JsonNode n, String name) {
        // A timestamp missing from the file becomes one fixed instant rather than the moment of
        // creation, which SharePoint would record, so every load of the same file gives the same
        // dates.
        return n.hasNonNull(name) ? Instant.parse(n.get(name).asText()) : Instant.parse("2024-01-01T09:00:00Z");
    }

    private void createList(Tenant.Web w, JsonNode l, Tenant.DirUser owner) {
        String title = l.get("title").asText();
        String template = l.path("template").asText("genericList");
        String name = l.path("name").asText(title);
        String id = l.hasNonNull("id") ? l.get("id").asText() : Tenant.guidFrom(w.id + ":list:" + title);
        Tenant.DirUser author = l.hasNonNull("author") ? user(l.get("author").asText()) : owner;
        Tenant.SpList list = t.createList(w, id, name, title, l.path("description").asText(""), template,
                author == null ? null : new Tenant.Actor(author.upn, null), instant(l, "created"));
        list.hidden = l.path("hidden").asBoolean(false);
        list.system = l.path("system").asBoolean(false);
        for (JsonNode c : l.path("columns")) {
            addColumn(list, c);
        }
        for (Tenant.View v : list.views) {
            for (JsonNode c : l.path("columns")) {
                if (c.path("inView").asBoolean(true) && !c.path("hidden").asBoolean(false)) {
                    v.fields.add(c.get("name").asText());
                }
            }
        }
    }

    private void addColumn(Tenant.SpList list, JsonNode c) {
        Tenant.Field f = new Tenant.Field();
        f.internalName = c.get("name").asText();
        // SharePoint generates a new GUID for a created column, while a column without an id here
        // gets one derived from the list id and its internal name.
        f.id = c.hasNonNull("id") ? c.get("id").asText() : Tenant.guidFrom(list.id + ":" + f.internalName);
        f.title = c.path("title").asText(f.internalName);
        f.kind = c.get("type").asText();
        f.description = c.path("description").asText("");
        f.group = c.path("group").asText("Custom Columns");
        f.required = c.path("required").asBoolean(false);
        f.enforceUnique = c.path("enforceUnique").asBoolean(false);
        f.indexed = c.path("indexed").asBoolean(f.enforceUnique);
        f.hidden = c.path("hidden").asBoolean(false);
        f.multi = c.path("multi").asBoolean(false);
        f.fillIn = c.path("fillIn").asBoolean(false);
        c.path("choices").forEach(x -> f.choices.add(x.asText()));
        f.dateOnly = c.path("dateOnly").asBoolean(false);
        f.richText = c.path("richText").asBoolean(false);
        f.lines = c.path("lines").asInt(6);
        f.formula = c.path("formula").asText(null);
        f.outputType = c.path("outputType").asText("Number");
        f.lookupField = c.path("lookupField").asText("Title");
        f.readOnly = c.path("readOnly").asBoolean(f.kind.equals("calculated"));
        if (c.hasNonNull("defaultValue")) {
            f.defaultValue = c.get("defaultValue").asText();
        }
        t.addField(list, f);
        if (f.kind.equals("taxonomy")) {
            Tenant.Field note = new Tenant.Field();
            note.kind = "note";
            note.internalName = f.internalName + "_0";
            note.id = Tenant.guidFrom(list.id + ":" + note.internalName);
            note.title = f.title + "_0";
            note.hidden = true;
            t.addField(list, note);
            f.textFieldId = note.id;
        }
        if (f.kind.equals("location")) {
            t.addLocationParts(list, f);
        }
    }

    private void resolveLookups(Tenant.Web w, JsonNode l) {
        Tenant.SpList list = t.listByTitle(w, l.get("title").asText());
        for (JsonNode c : l.path("columns")) {
            if (c.hasNonNull("lookupList")) {
                Tenant.SpList target = t.listByTitle(w, c.get("lookupList").asText());
                if (target == null) {
                    throw new IllegalArgumentException("tenant.json: lookup list " + c.get("lookupList") + " is not in " + w.path);
                }
                list.field(c.get("name").asText()).lookupListId = target.id;
            }
        }
    }

    private void fillList(Tenant.Web w, JsonNode l, Tenant.DirUser owner) {
        Tenant.SpList list = t.listByTitle(w, l.get("title").asText());
        for (JsonNode it : l.path("items")) {
            Tenant.SiteUser author = t.ensureSiteUser(w.coll, it.hasNonNull("author") ? user(it.get("author").asText()) : owner);
            Tenant.Item item = t.createItem(list, author, instant(it, "created"));
            // SharePoint gives each new item a freshly generated GUID, while here the GUID and
            // unique id are derived from the list id and item id, so they repeat from start to
            // start.
            item.guid = Tenant.guidFrom(list.id + ":item:" + item.id);
            item.uniqueId = item.guid;
            item.modified = it.hasNonNull("modified") ? instant(it, "modified") : item.created;
            if (it.hasNonNull("editor")) {
                item.editorId = t.ensureSiteUser(w.coll, user(it.get("editor").asText())).id;
            }
            setValues(list, item, it.path("values"));
            for (JsonNode a : it.path("attachments")) {
                item.attachments.put(a.get("name").asText(), content(a));
            }
            for (JsonNode c : it.path("comments")) {
                Tenant.Comment comment = new Tenant.Comment();
                comment.id = String.valueOf(item.nextCommentId++);
                comment.text = c.get("text").asText();
                comment.authorId = t.ensureSiteUser(w.coll, c.hasNonNull("author") ? user(c.get("author").asText()) : owner).id;
                comment.created = c.hasNonNull("created") ? instant(c, "created") : item.created;
                item.comments.add(comment);
            }
        }
        for (JsonNode f : l.path("files")) {
            if (!list.isLibrary()) {
                throw new IllegalArgumentException("tenant.json: files are only for document libraries (" + list.title + ")");
            }
            String path = f.get("path").asText();
            Tenant.DriveItem parent = list.drive.root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Tenant.DriveItem next = t.child(parent, parts[i]);
                if (next == null) {
                    throw new IllegalArgumentException("tenant.json: folder of " + path + " is not listed before it");
                }
                parent = next;
            }
            Tenant.SiteUser author = t.ensureSiteUser(w.coll, f.hasNonNull("author") ? user(f.get("author").asText()) : owner);
            boolean folder = f.path("folder").asBoolean(false);
            Tenant.DriveItem di = t.createDriveItem(list.drive, parent, parts[parts.length - 1], folder,
                    folder ? null : content(f), author, instant(f, "created"), true);
            setValues(list, di.listItem, f.path("values"));
        }
    }

    private void setValues(Tenant.SpList list, Tenant.Item item, JsonNode values) {
        Iterator<Map.Entry<String, JsonNode>> fields = values.properties().iterator();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> e = fields.next();
            Tenant.Field f = list.field(e.getKey());
            if (f == null) {
                throw new IllegalArgumentException("tenant.json: list " + list.title + " has no column " + e.getKey());
            }
            Object v = Fields.fromTenantFile(t, list, f, e.getValue());
            if (v != null) {
                item.values.put(f.internalName, v);
            }
        }
    }

    private static byte[] content(JsonNode n) {
        if (n.hasNonNull("base64")) {
            return Base64.getDecoder().decode(n.get("base64").asText());
        }
        return n.path("text").asText("").getBytes(StandardCharsets.UTF_8);
    }
}
