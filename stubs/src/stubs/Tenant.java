/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: the in-memory tenant. Site collections with
 * their webs, site users, groups and role assignments; lists with fields, content types, views,
 * items, attachments and comments; document libraries backed by drives of folders and files.
 * Every answer of the stand-in is read from here and every write changes it.
 */
final class Tenant {

    static final String HOST = "localhost";

    /** Role definitions of every web: id, name, description, order, role type kind. */
    static final Object[][] ROLE_DEFINITIONS = {
            {1073741829, "Full Control", "Has full control.", 1, 5},
            {1073741828, "Design", "Can view, add, update, delete, approve, and customize.", 32, 4},
            {1073741830, "Edit", "Can add, edit and delete lists; can view, add, update and delete list items and documents.", 48, 6},
            {1073741827, "Contribute", "Can view, add, update, and delete list items and documents.", 64, 3},
            {1073741826, "Read", "Can view pages and list items and download documents.", 128, 2},
            {1073741825, "Limited Access", "Can view specific lists, document libraries, list items, folders, or documents when given permissions.", 160, 1},
    };

    final String baseUrl;
    String tenantId = UUID.randomUUID().toString();
    final List<DirUser> users = new ArrayList<>();
    final List<SiteColl> collections = new ArrayList<>();
    final Map<String, Drive> drives = new LinkedHashMap<>();
    /** True while the tenant file is loaded: ids are then derived from names, so every start gives
     * the same ones. */
    boolean loading;
    /** Change counter of the drives; delta tokens are values of it. */
    long changeSeq = 1;
    private final SecureRandom random = new SecureRandom();

    Tenant(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ------------------------------------------------------------------ model

    /** A user of the directory (Graph /users). */
    static final class DirUser {
        String id;
        String displayName;
        String upn;
        String mail;
        String mailNickname;
        boolean accountEnabled = true;
    }

    /** Who sends a request: a user of the directory, or an application (client credentials). */
    static final class Actor {
        final String upn;
        final String appId;

        Actor(String upn, String appId) {
            this.upn = upn;
            this.appId = appId;
        }

        boolean isApp() {
            return upn == null;
        }
    }

    static final class SiteColl {
        String id;
        Web root;
        final List<SiteUser> users = new ArrayList<>();
        final List<SiteGroup> groups = new ArrayList<>();
        int nextPrincipalId = 6;
    }

    static final class SiteUser {
        int id;
        String loginName;
        String title;
        String email = "";
        String upn;
        boolean siteAdmin;
        boolean hiddenInUI;
        int principalType = 1;
        String nameId;
        String dirUserId;
    }

    static final class SiteGroup {
        int id;
        String title;
        String description = "";
        String ownerTitle;
        boolean hiddenInUI;
        final List<Integer> userIds = new ArrayList<>();
    }

    static final class RoleAssignment {
        int principalId;
        final List<Integer> roleDefIds = new ArrayList<>();
    }

    static final class Web {
        String id;
        SiteColl coll;
        Web parent;
        String path;
        String title;
        String description = "";
        String template = "STS";
        int configuration;
        int language = 1033;
        Instant created;
        Instant modified;
        final List<SpList> lists = new ArrayList<>();
        final List<Web> subwebs = new ArrayList<>();
        boolean uniquePerms;
        final List<RoleAssignment> roleAssignments = new ArrayList<>();

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    static final class SpList {
        String id;
        Web web;
        String name;
        String title;
        String description = "";
        String template;
        int baseTemplate;
        boolean hidden;
        boolean system;
        Instant created;
        Instant modified;
        String creatorUpn;
        String creatorAppId;
        final List<Field> fields = new ArrayList<>();
        final List<ContentType> contentTypes = new ArrayList<>();
        final List<View> views = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        int nextItemId = 1;
        Drive drive;

        boolean isLibrary() {
            return baseTemplate == 101;
        }

        String rootFolderUrl() {
            return isLibrary() ? web.path + "/" + name : web.path + "/Lists/" + name;
        }

        String entityTypeName() {
            String n = encodeName(name);
            return isLibrary() ? n : n + "List";
        }

        String itemEntityType() {
            return "SP.Data." + entityTypeName() + "Item";
        }

        Field field(String internalName) {
            for (Field f : fields) {
                if (f.internalName.equals(internalName)) {
                    return f;
                }
            }
            return null;
        }

        Field fieldIgnoringCase(String name) {
            for (Field f : fields) {
                if (f.internalName.equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return null;
        }

        Field fieldById(String id) {
            for (Field f : fields) {
                if (f.id.equalsIgnoreCase(stripBraces(id))) {
                    return f;
                }
            }
            return null;
        }

        Item item(int id) {
            for (Item i : items) {
                if (i.id == id) {
                    return i;
                }
            }
            return null;
        }
    }

    static final class Field {
        String id;
        String internalName;
        String title;
        /** counter, text, note, number, currency, boolean, choice, multichoice, datetime, lookup, user,
         * url, calculated, geolocation, location, image, taxonomy, computed, contenttypeid, guid,
         * attachments, file. */
        String kind;
        String description = "";
        String group = "Custom Columns";
        boolean readOnly;
        boolean hidden;
        boolean required;
        boolean indexed;
        boolean enforceUnique;
        boolean builtIn;
        final List<String> choices = new ArrayList<>();
        boolean fillIn;
        boolean multi;
        String lookupListId;
        String lookupField = "Title";
        String formula;
        String outputType = "Number";
        boolean dateOnly;
        int currencyLcid = 1033;
        int lines = 6;
        boolean richText;
        boolean appendOnly;
        /** Taxonomy: the id of its hidden note field; derived location parts: the location field. */
        String textFieldId;
        /** Derived location part: "City" or "CountryOrRegion". */
        String locationPart;
        String defaultValue;
        Double minimum;
        Double maximum;

        String entityPropertyName() {
            return internalName.startsWith("_") ? "OData_" + internalName : internalName;
        }
    }

    static final class ContentType {
        String id;
        String name;
        String description = "";
        String group = "List Content Types";
        boolean hidden;
        boolean readOnly;
        boolean sealed;
        String parentId;
        final List<String> fieldIds = new ArrayList<>();
    }

    static final class View {
        String id;
        String title;
        boolean isDefault;
        final List<String> fields = new ArrayList<>();
    }

    static final class Item {
        int id;
        String guid;
        String uniqueId;
        Instant created;
        Instant modified;
        int authorId;
        int editorId;
        String contentTypeId;
        int version = 1;
        /** Values by internal name, in the stand-in's stored form (see Fields). */
        final Map<String, Object> values = new LinkedHashMap<>();
        final LinkedHashMap<String, byte[]> attachments = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
        int nextCommentId = 1;
        DriveItem driveItem;
    }

    static final class Comment {
        String id;
        String text;
        int authorId;
        Instant created;
    }

    static final class Drive {
        String id;
        SpList list;
        DriveItem root;
        final Map<String, DriveItem> items = new LinkedHashMap<>();
    }

    static final class DriveItem {
        String id;
        String uniqueId;
        String name;
        DriveItem parent;
        boolean folder;
        byte[] content = new byte[0];
        Instant created;
        Instant modified;
        long seq;
        int version = 1;
        boolean deleted;
        Item listItem;
        Drive drive;
        String creatorUpn;
        String modifierUpn;
    }

    // ------------------------------------------------------------------ ids and names

    String newGuid() {
        return UUID.randomUUID().toString();
    }

    static String guidFrom(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    String newDriveId(String seed) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        java.util.Random r = seed == null ? random : new java.util.Random(seed.hashCode());
        StringBuilder sb = new StringBuilder("b!");
        for (int i = 0; i < 64; i++) {
            sb.append(alphabet.charAt(r.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    String newDriveItemId(String seed) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.util.Random r = seed == null ? random : new java.util.Random(seed.hashCode() * 31L + seed.length());
        StringBuilder sb = new StringBuilder("01");
        for (int i = 0; i < 32; i++) {
            sb.append(alphabet.charAt(r.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String stripBraces(String id) {
        return id == null ? null : id.replace("{", "").replace("}", "");
    }

    /** SharePoint's encoding of a display name into an internal name: "Due Date" gives "Due_x0020_Date". */
    static String encodeName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("_x%04x_", (int) c));
            }
        }
        return sb.toString();
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    // ------------------------------------------------------------------ lookups

    List<Web> allWebs() {
        List<Web> result = new ArrayList<>();
        for (SiteColl c : collections) {
            collect(c.root, result);
        }
        return result;
    }

    private void collect(Web w, List<Web> result) {
        result.add(w);
        for (Web s : w.subwebs) {
            collect(s, result);
        }
    }

    /** Removes a web with its sub-webs and their drives; a root web takes its site collection along. */
    void deleteWeb(Web w) {
        List<Web> webs = new ArrayList<>();
        collect(w, webs);
        for (Web x : webs) {
            for (SpList l : x.lists) {
                if (l.drive != null) {
                    drives.remove(l.drive.id);
                }
            }
        }
        if (w.parent == null) {
            collections.remove(w.coll);
        } else {
            w.parent.subwebs.remove(w);
        }
    }

    String webUrl(Web w) {
        return baseUrl + w.path;
    }

    String graphSiteId(Web w) {
        return HOST + "," + w.coll.id + "," + w.id;
    }

    /** A web by its Graph id: "host,collectionId,webId", a collection id (its root web), a web id,
     * or "host:/server/relative/path". */
    Web webByGraphId(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.split(",");
        if (parts.length == 3) {
            for (Web w : allWebs()) {
                if (w.id.equalsIgnoreCase(parts[2]) && w.coll.id.equalsIgnoreCase(parts[1])) {
                    return w;
                }
            }
            return null;
        }
        int colon = id.indexOf(':');
        if (colon > 0) {
            return webByPath(id.substring(colon + 1).replaceAll(":$", ""));
        }
        for (SiteColl c : collections) {
            if (c.id.equalsIgnoreCase(id)) {
                return c.root;
            }
        }
        for (Web w : allWebs()) {
            if (w.id.equalsIgnoreCase(id)) {
                return w;
            }
        }
        return null;
    }

    Web webByPath(String path) {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        for (Web w : allWebs()) {
            if (w.path.equalsIgnoreCase(p)) {
                return w;
            }
        }
        return null;
    }

    DirUser dirUser(String idOrUpn) {
        for (DirUser u : users) {
            if (u.id.equalsIgnoreCase(idOrUpn) || u.upn.equalsIgnoreCase(idOrUpn)) {
                return u;
            }
        }
        return null;
    }

    SpList listById(Web w, String id) {
        for (SpList l : w.lists) {
            if (l.id.equalsIgnoreCase(stripBraces(id))) {
                return l;
            }
        }
        return null;
    }

    SpList listByTitle(Web w, String title) {
        for (SpList l : w.lists) {
            if (l.title.equalsIgnoreCase(title)) {
                return l;
            }
        }
        return null;
    }

    /** The list of a Graph path segment: its id, or (as Graph allows) its name or title. */
    SpList listByGraphKey(Web w, String key) {
        SpList l = listById(w, key);
        if (l == null) {
            for (SpList x : w.lists) {
                if (x.name.equalsIgnoreCase(key) || x.title.equalsIgnoreCase(key)) {
                    return x;
                }
            }
        }
        return l;
    }

    SiteUser siteUser(SiteColl c, int id) {
        for (SiteUser u : c.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    SiteUser siteUserByLogin(SiteColl c, String login) {
        for (SiteUser u : c.users) {
            if (u.loginName.equalsIgnoreCase(login) || (u.upn != null && u.upn.equalsIgnoreCase(login))) {
                return u;
            }
        }
        return null;
    }

    SiteGroup group(SiteColl c, int id) {
        for (SiteGroup g : c.groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    static String claims(String upn) {
        return "i:0#.f|membership|" + upn.toLowerCase(Locale.ROOT);
    }

    /** The site user of a directory user, added to the site collection when missing. */
    SiteUser ensureSiteUser(SiteColl c, DirUser d) {
        SiteUser u = siteUserByLogin(c, claims(d.upn));
        if (u == null) {
            u = new SiteUser();
            u.id = c.nextPrincipalId++;
            u.loginName = claims(d.upn);
            u.title = d.displayName;
            u.email = d.mail == null ? d.upn : d.mail;
            u.upn = d.upn;
            u.nameId = Long.toHexString(Math.abs((long) d.id.hashCode()) | 0x1003000000000000L);
            u.dirUserId = d.id;
            c.users.add(u);
        }
        return u;
    }

    /** The site user acting for the request sender: its directory user, or "SharePoint App". */
    SiteUser actorSiteUser(SiteColl c, Actor actor) {
        if (actor != null && !actor.isApp()) {
            DirUser d = dirUser(actor.upn);
            if (d != null) {
                return ensureSiteUser(c, d);
            }
        }
        SiteUser app = siteUserByLogin(c, "i:0i.t|00000003-0000-0ff1-ce00-000000000000|app@sharepoint");
        if (app == null) {
            app = new SiteUser();
            app.id = 1073741822;
            app.loginName = "i:0i.t|00000003-0000-0ff1-ce00-000000000000|app@sharepoint";
            app.title = "SharePoint App";
            app.principalType = 1;
            app.hiddenInUI = false;
            c.users.add(app);
        }
        return app;
    }

    // ------------------------------------------------------------------ creation

    SiteColl createCollection(String collId, String webId, String path, String title, String description,
                              String template, int configuration, int language, DirUser owner, Instant created) {
        SiteColl c = new SiteColl();
        c.id = collId;
        Web w = new Web();
        w.id = webId;
        w.coll = c;
        w.path = path;
        w.title = title;
        w.description = description == null ? "" : description;
        w.template = template;
        w.configuration = configuration;
        w.language = language;
        w.created = created;
        w.modified = created;
        w.uniquePerms = true;
        c.root = w;
        collections.add(c);
        SiteUser admin = null;
        if (owner != null) {
            admin = ensureSiteUser(c, owner);
            admin.siteAdmin = true;
        }
        return c;
    }

    /** The default groups of a new site collection, "<title> Owners/Members/Visitors". */
    void addDefaultGroups(Web w, SiteUser owner) {
        String[][] defaults = {{"Owners", "Full Control"}, {"Members", "Edit"}, {"Visitors", "Read"}};
        for (String[] d : defaults) {
            SiteGroup g = new SiteGroup();
            g.id = w.coll.nextPrincipalId++;
            g.title = w.title + " " + d[0];
            g.ownerTitle = w.title + " Owners";
            if (owner != null && d[0].equals("Owners")) {
                g.userIds.add(owner.id);
            }
            w.coll.groups.add(g);
            RoleAssignment ra = new RoleAssignment();
            ra.principalId = g.id;
            ra.roleDefIds.add(roleDefId(d[1]));
            w.roleAssignments.add(ra);
        }
    }

    Web createSubweb(Web parent, String leaf, String webId, String title, String description, String template,
                     int configuration, int language, boolean uniquePerms, Instant created) {
        Web w = new Web();
        w.id = webId;
        w.coll = parent.coll;
        w.parent = parent;
        w.path = parent.path + "/" + leaf;
        w.title = title;
        w.description = description == null ? "" : description;
        w.template = template;
        w.configuration = configuration;
        w.language = language;
        w.created = created;
        w.modified = created;
        w.uniquePerms = uniquePerms;
        if (uniquePerms) {
            w.roleAssignments.addAll(copyAssignments(effectiveRoleAssignments(parent)));
        }
        parent.subwebs.add(w);
        return w;
    }

    static List<RoleAssignment> copyAssignments(List<RoleAssignment> source) {
        List<RoleAssignment> copy = new ArrayList<>();
        for (RoleAssignment r : source) {
            RoleAssignment c = new RoleAssignment();
            c.principalId = r.principalId;
            c.roleDefIds.addAll(r.roleDefIds);
            copy.add(c);
        }
        return copy;
    }

    List<RoleAssignment> effectiveRoleAssignments(Web w) {
        Web x = w;
        while (!x.uniquePerms && x.parent != null) {
            x = x.parent;
        }
        return x.roleAssignments;
    }

    static int roleDefId(String name) {
        // Only the six fixed permission levels are known, the same for every web, so a custom
        // permission level name throws here, whereas SharePoint lets a web define its own role
        // definitions.
        for (Object[] r : ROLE_DEFINITIONS) {
            if (((String) r[1]).equalsIgnoreCase(name)) {
                return (Integer) r[0];
            }
        }
        throw new IllegalArgumentException("Unknown role definition " + name);
    }

    static Object[] roleDef(int id) {
        for (Object[] r : ROLE_DEFINITIONS) {
            if ((Integer) r[0] == id) {
                return r;
            }
        }
        return null;
    }

    static int baseTemplateOf(String template) {
        switch (template == null ? "" : template) {
            case "documentLibrary":
                return 101;
            case "genericList":
                return 100;
            case "links":
                return 103;
            case "announcements":
                return 104;
            case "contacts":
                return 105;
            case "events":
                return 106;
            case "tasks":
                return 107;
            case "discussionBoard":
                return 108;
            case "pictureLibrary":
                return 109;
            case "survey":
                return 102;
            case "issueTracking":
                return 1100;
            default:
                return -1;
        }
    }

    SpList createList(Web w, String listId, String name, String title, String description, String template,
                      Actor actor, Instant created) {
        SpList l = new SpList();
        l.id = listId;
        l.web = w;
        l.name = name;
        l.title = title;
        l.description = description == null ? "" : description;
        l.template = template;
        l.baseTemplate = baseTemplateOf(template) == 109 ? 101 : baseTemplateOf(template);
        l.created = created;
        l.modified = created;
        if (actor != null) {
            l.creatorUpn = actor.upn;
            l.creatorAppId = actor.appId;
        }
        addBaseFields(l);
        addBaseContentTypes(l);
        View v = new View();
        v.id = guidFrom(l.id + ":view");
        v.title = l.isLibrary() ? "All Documents" : "All Items";
        v.isDefault = true;
        if (l.isLibrary()) {
            v.fields.add("DocIcon");
            v.fields.add("LinkFilename");
            v.fields.add("Modified");
            v.fields.add("Editor");
        } else {
            v.fields.add("LinkTitle");
        }
        l.views.add(v);
        w.lists.add(l);
        if (l.isLibrary()) {
            Drive d = new Drive();
            d.id = newDriveId(loading ? l.id : null);
            d.list = l;
            DriveItem root = new DriveItem();
            root.id = newDriveItemId(loading ? l.id + ":root" : null);
            root.uniqueId = guidFrom(l.id + ":rootfolder");
            root.name = "root";
            root.folder = true;
            root.created = created;
            root.modified = created;
            root.seq = changeSeq++;
            root.drive = d;
            d.root = root;
            d.items.put(root.id, root);
            l.drive = d;
            drives.put(d.id, d);
        }
        return l;
    }

    private void addBaseFields(SpList l) {
        // Only a small subset of SharePoint's built-in columns is created; a real list or library
        // also carries many more hidden system fields, which are absent here.
        base(l, "ContentTypeId", "Content Type ID", "contenttypeid", true, true);
        if (l.isLibrary()) {
            Field f = base(l, "FileLeafRef", "Name", "file", false, false);
            f.required = true;
        }
        Field title = base(l, "Title", "Title", "text", false, false);
        title.required = !l.isLibrary();
        base(l, "Modified", "Modified", "datetime", true, false);
        base(l, "Created", "Created", "datetime", true, false);
        base(l, "Author", "Created By", "user", true, false);
        base(l, "Editor", "Modified By", "user", true, false);
        base(l, "_UIVersionString", "Version", "text", true, false);
        if (!l.isLibrary()) {
            base(l, "Attachments", "Attachments", "attachments", false, false);
        }
        base(l, "ContentType", "Content Type", "computed", true, false);
        if (l.isLibrary()) {
            base(l, "LinkFilename", "Name", "computed", true, false);
            base(l, "DocIcon", "Type", "computed", true, false);
            base(l, "FileSizeDisplay", "File Size", "computed", true, false);
        } else {
            base(l, "LinkTitle", "Title", "computed", true, false);
        }
        base(l, "ID", "ID", "counter", true, false);
        base(l, "GUID", "GUID", "guid", true, true);
    }

    private Field base(SpList l, String internalName, String title, String kind, boolean readOnly, boolean hidden) {
        Field f = new Field();
        f.id = guidFrom(l.id + ":" + internalName);
        f.internalName = internalName;
        f.title = title;
        f.kind = kind;
        f.readOnly = readOnly;
        f.hidden = hidden;
        f.builtIn = true;
        f.group = "_Hidden";
        if (kind.equals("datetime")) {
            f.dateOnly = false;
        }
        l.fields.add(f);
        return f;
    }

    private void addBaseContentTypes(SpList l) {
        String suffix = l.id.replace("-", "").toUpperCase(Locale.ROOT);
        ContentType main = new ContentType();
        if (l.isLibrary()) {
            main.id = "0x0101" + "00" + suffix;
            main.name = "Document";
            main.description = "Create a new document.";
            main.group = "Document Content Types";
            main.parentId = "0x0101";
        } else {
            main.id = "0x0100" + suffix;
            main.name = "Item";
            main.description = "Create a new list item.";
            main.parentId = "0x01";
        }
        for (Field f : l.fields) {
            if (f.internalName.equals("Title") || f.internalName.equals("FileLeafRef")) {
                main.fieldIds.add(f.id);
            }
        }
        l.contentTypes.add(main);
        ContentType folder = new ContentType();
        folder.id = "0x0120" + "00" + suffix;
        folder.name = "Folder";
        folder.description = "Create a new folder.";
        folder.group = "Folder Content Types";
        folder.parentId = "0x0120";
        folder.hidden = true;
        folder.sealed = true;
        for (Field f : l.fields) {
            if (f.internalName.equals("Title") || f.internalName.equals("FileLeafRef")) {
                folder.fieldIds.add(f.id);
            }
        }
        l.contentTypes.add(folder);
    }

    /** Adds a field to the list and to its content types (not to its views); its internal name is
     * made unique. */
    Field addField(SpList l, Field f) {
        if (f.id == null) {
            f.id = newGuid();
        }
        String base = f.internalName;
        String unique = base;
        for (int i = 0; l.fieldIgnoringCase(unique) != null; i++) {
            unique = base + i;
        }
        f.internalName = unique;
        l.fields.add(f);
        if (!f.hidden) {
            for (ContentType ct : l.contentTypes) {
                if (!ct.name.equals("Folder")) {
                    ct.fieldIds.add(f.id);
                }
            }
        }
        l.modified = now();
        return f;
    }

    /** The read-only "City" and "Country/Region" parts SharePoint adds beside a location field. */
    void addLocationParts(SpList l, Field f) {
        String[][] parts = {{"City", "City"}, {"CountryOrRegion", "Country/Region"}};
        for (String[] p : parts) {
            Field part = new Field();
            part.kind = "text";
            part.internalName = f.internalName + p[0];
            part.id = guidFrom(l.id + ":" + part.internalName);
            part.title = f.title + ": " + p[1];
            part.readOnly = true;
            part.locationPart = p[0];
            part.textFieldId = f.id;
            addField(l, part);
        }
    }

    ContentType defaultContentType(SpList l) {
        return l.contentTypes.get(0);
    }

    ContentType folderContentType(SpList l) {
        for (ContentType ct : l.contentTypes) {
            if (ct.name.equals("Folder")) {
                return ct;
            }
        }
        return defaultContentType(l);
    }

    ContentType contentType(SpList l, String id) {
        for (ContentType ct : l.contentTypes) {
            if (ct.id.equalsIgnoreCase(id)) {
                return ct;
            }
        }
        return null;
    }

    Item createItem(SpList l, SiteUser author, Instant created) {
        Item i = new Item();
        i.id = l.nextItemId++;
        i.guid = loading ? guidFrom(l.id + ":item:" + i.id) : newGuid();
        i.uniqueId = i.guid;
        i.created = created;
        i.modified = created;
        i.authorId = author == null ? 0 : author.id;
        i.editorId = i.authorId;
        i.contentTypeId = defaultContentType(l).id;
        l.items.add(i);
        l.modified = created;
        return i;
    }

    // ------------------------------------------------------------------ drives

    /** Creates a file or folder in a library: the drive item and its list item. */
    DriveItem createDriveItem(Drive d, DriveItem parent, String name, boolean folder, byte[] content,
                              SiteUser author, Instant created, boolean stableIds) {
        DriveItem di = new DriveItem();
        di.id = newDriveItemId(stableIds ? d.id + ":" + path(parent) + "/" + name : null);
        di.uniqueId = stableIds ? guidFrom(di.id) : newGuid();
        di.name = name;
        di.parent = parent;
        di.folder = folder;
        di.content = content == null ? new byte[0] : content;
        di.created = created;
        di.modified = created;
        di.seq = changeSeq++;
        di.drive = d;
        di.creatorUpn = author == null ? null : author.upn;
        di.modifierUpn = di.creatorUpn;
        d.items.put(di.id, di);
        Item li = createItem(d.list, author, created);
        li.uniqueId = di.uniqueId;
        li.guid = stableIds ? guidFrom(di.uniqueId + ":guid") : newGuid();
        li.contentTypeId = folder ? folderContentType(d.list).id : defaultContentType(d.list).id;
        li.driveItem = di;
        di.listItem = li;
        touchAncestors(parent, created);
        return di;
    }

    void updateContent(DriveItem di, byte[] content, SiteUser editor) {
        di.content = content;
        di.version++;
        di.modified = now();
        di.seq = changeSeq++;
        if (editor != null) {
            di.modifierUpn = editor.upn;
            di.listItem.editorId = editor.id;
        }
        di.listItem.version = di.version;
        di.listItem.modified = di.modified;
        touchAncestors(di.parent, di.modified);
    }

    void touchAncestors(DriveItem parent, Instant when) {
        for (DriveItem p = parent; p != null; p = p.parent) {
            p.seq = changeSeq++;
            if (p.modified.isBefore(when)) {
                p.modified = when;
            }
        }
    }

    void deleteDriveItem(DriveItem di) {
        for (DriveItem c : new ArrayList<>(children(di))) {
            deleteDriveItem(c);
        }
        di.deleted = true;
        di.seq = changeSeq++;
        if (di.listItem != null) {
            di.drive.list.items.remove(di.listItem);
        }
        touchAncestors(di.parent, now());
    }

    List<DriveItem> children(DriveItem folder) {
        List<DriveItem> result = new ArrayList<>();
        for (DriveItem di : folder.drive.items.values()) {
            if (!di.deleted && di.parent == folder) {
                result.add(di);
            }
        }
        return result;
    }

    DriveItem child(DriveItem folder, String name) {
        for (DriveItem di : children(folder)) {
            if (di.name.equalsIgnoreCase(name)) {
                return di;
            }
        }
        return null;
    }

    /** "/a/b" for a drive item below the root, "" for the root. */
    static String path(DriveItem di) {
        if (di == null || di.parent == null) {
            return "";
        }
        return path(di.parent) + "/" + di.name;
    }

    long driveSize(Drive d) {
        long size = 0;
        for (DriveItem di : d.items.values()) {
            if (!di.deleted && !di.folder) {
                size += di.content.length;
            }
        }
        return size;
    }

    /** The drive item at a server-relative URL inside a library, or null. */
    DriveItem driveItemByServerRelativeUrl(SpList library, String serverRelativeUrl) {
        String root = library.rootFolderUrl();
        if (!serverRelativeUrl.toLowerCase(Locale.ROOT).startsWith(root.toLowerCase(Locale.ROOT))) {
            return null;
        }
        String rest = serverRelativeUrl.substring(root.length());
        DriveItem current = library.drive.root;
        for (String part : rest.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current = child(current, part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** The list whose root folder holds the server-relative URL, searching every web. */
    SpList listByServerRelativeUrl(String serverRelativeUrl) {
        SpList best = null;
        String url = serverRelativeUrl.toLowerCase(Locale.ROOT);
        for (Web w : allWebs()) {
            for (SpList l : w.lists) {
                String root = l.rootFolderUrl().toLowerCase(Locale.ROOT);
                if ((url.equals(root) || url.startsWith(root + "/"))
                        && (best == null || root.length() > best.rootFolderUrl().length())) {
                    best = l;
                }
            }
        }
        return best;
    }

    static boolean sameText(String a, String b) {
        return Objects.equals(a == null ? null : a.toLowerCase(Locale.ROOT), b == null ? null : b.toLowerCase(Locale.ROOT));
    }
}
