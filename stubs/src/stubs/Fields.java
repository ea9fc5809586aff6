/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: the kinds of list fields, their Graph column
 * and SharePoint REST field shapes, and their values in the forms that Graph and SharePoint REST
 * read and write. Values are stored in one form (see {@link Tenant.Item#values}): strings for text,
 * note, choice, date and calculated values, Double for numbers, Boolean, List of strings for
 * multi-choice, List of ids for lookups and people, maps for URLs, locations and taxonomy terms.
 */
final class Fields {

    static final JsonNodeFactory NF = JsonNodeFactory.instance;

    private Fields() {
    }

    /** FieldTypeKind, TypeAsString, SharePoint REST metadata type and type display name of a kind. */
    static Object[] spType(Tenant.Field f) {
        switch (f.kind) {
            case "counter":
                return new Object[]{5, "Counter", "SP.Field", "Counter"};
            case "text":
                return new Object[]{2, "Text", "SP.FieldText", "Single line of text"};
            case "note":
                return new Object[]{3, "Note", "SP.FieldMultiLineText", "Multiple lines of text"};
            case "number":
                return new Object[]{9, "Number", "SP.FieldNumber", "Number"};
            case "currency":
                return new Object[]{10, "Currency", "SP.FieldCurrency", "Currency"};
            case "boolean":
                return new Object[]{8, "Boolean", "SP.Field", "Yes/No"};
            case "choice":
                return new Object[]{6, "Choice", "SP.FieldChoice", "Choice"};
            case "multichoice":
                return new Object[]{15, "MultiChoice", "SP.FieldMultiChoice", "Choice"};
            case "datetime":
                return new Object[]{4, "DateTime", "SP.FieldDateTime", "Date and Time"};
            case "lookup":
                return new Object[]{7, f.multi ? "LookupMulti" : "Lookup", "SP.FieldLookup", "Lookup"};
            case "user":
                return new Object[]{20, f.multi ? "UserMulti" : "User", "SP.FieldUser", "Person or Group"};
            case "url":
                return new Object[]{11, "URL", "SP.FieldUrl", "Hyperlink or Picture"};
            case "calculated":
                return new Object[]{17, "Calculated", "SP.FieldCalculated", "Calculated"};
            case "geolocation":
                return new Object[]{31, "Geolocation", "SP.FieldGeolocation", "Geolocation"};
            case "location":
                return new Object[]{33, "Location", "SP.FieldLocation", "Location"};
            case "image":
                return new Object[]{34, "Thumbnail", "SP.FieldThumbnail", "Image"};
            case "taxonomy":
                return new Object[]{0, f.multi ? "TaxonomyFieldTypeMulti" : "TaxonomyFieldType", "SP.Taxonomy.TaxonomyField",
                        "Managed Metadata"};
            case "computed":
                return new Object[]{12, "Computed", "SP.FieldComputed", "Computed"};
            case "contenttypeid":
                return new Object[]{25, "ContentTypeId", "SP.Field", "Content Type Id"};
            case "guid":
                return new Object[]{14, "Guid", "SP.FieldGuid", "Guid"};
            case "attachments":
                return new Object[]{19, "Attachments", "SP.Field", "Attachments"};
            case "file":
                return new Object[]{18, "File", "SP.Field", "File"};
            default:
                return new Object[]{2, "Text", "SP.FieldText", "Single line of text"};
        }
    }

    /** The kind for a SharePoint REST field creation: its FieldTypeKind, or its TypeAsString or
     * metadata type. */
    static String kindOf(int fieldTypeKind, String typeAsString, String metadataType, boolean multi) {
        String t = typeAsString == null ? "" : typeAsString;
        if (t.startsWith("Taxonomy") || "SP.Taxonomy.TaxonomyField".equals(metadataType)) {
            return "taxonomy";
        }
        switch (fieldTypeKind) {
            case 2:
                return "text";
            case 3:
                return "note";
            case 4:
                return "datetime";
            case 6:
                return "choice";
            case 7:
                return "lookup";
            case 8:
                return "boolean";
            case 9:
                return "number";
            case 10:
                return "currency";
            case 11:
                return "url";
            case 14:
                return "guid";
            case 15:
                return "multichoice";
            case 16:
                return "number";
            case 17:
                return "calculated";
            case 20:
                return "user";
            case 31:
                return "geolocation";
            case 33:
                return "location";
            case 34:
                return "image";
            default:
                break;
        }
        if (metadataType != null) {
            switch (metadataType) {
                case "SP.FieldText":
                    return "text";
                case "SP.FieldMultiLineText":
                    return "note";
                case "SP.FieldNumber":
                    return "number";
                case "SP.FieldCurrency":
                    return "currency";
                case "SP.FieldChoice":
                    return "choice";
                case "SP.FieldMultiChoice":
                    return "multichoice";
                case "SP.FieldDateTime":
                    return "datetime";
                case "SP.FieldLookup":
                    return "lookup";
                case "SP.FieldUser":
                    return "user";
                case "SP.FieldUrl":
                    return "url";
                case "SP.FieldCalculated":
                    return "calculated";
                case "SP.FieldGeolocation":
                    return "geolocation";
                case "SP.FieldLocation":
                    return "location";
                default:
                    break;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ Graph columns

    /** The Graph columnDefinition of a field. */
    static ObjectNode graphColumn(Tenant t, Tenant.SpList l, Tenant.Field f) {
        ObjectNode c = NF.objectNode();
        c.put("columnGroup", f.group);
        c.put("description", f.description);
        c.put("displayName", f.title);
        c.put("enforceUniqueValues", f.enforceUnique);
        c.put("hidden", f.hidden);
        c.put("id", f.id);
        c.put("indexed", f.indexed);
        c.put("name", f.internalName);
        c.put("readOnly", f.readOnly);
        c.put("required", f.required);
        if (f.defaultValue != null) {
            c.putObject("defaultValue").put("value", f.defaultValue);
        }
        switch (f.kind) {
            case "text": {
                ObjectNode x = c.putObject("text");
                x.put("allowMultipleLines", false);
                x.put("appendChangesToExistingText", false);
                x.put("linesForEditing", 0);
                // Text columns always report a maxLength of 255 here, whatever length the field
                // was created with, while SharePoint keeps a configured limit of up to 255
                // characters.
                x.put("maxLength", 255);
                break;
            }
            case "note": {
                ObjectNode x = c.putObject("text");
                x.put("allowMultipleLines", true);
                x.put("appendChangesToExistingText", f.appendOnly);
                x.put("linesForEditing", f.lines);
                x.put("maxLength", 63999);
                x.put("textType", f.richText ? "richText" : "plain");
                break;
            }
            case "number": {
                ObjectNode x = c.putObject("number");
                x.put("decimalPlaces", "automatic");
                x.put("displayAs", "number");
                x.put("maximum", f.maximum == null ? Double.MAX_VALUE : f.maximum);
                x.put("minimum", f.minimum == null ? -Double.MAX_VALUE : f.minimum);
                break;
            }
            case "currency":
                c.putObject("currency").put("locale", localeOf(f.currencyLcid));
                break;
            case "boolean":
            case "attachments":
                c.putObject("boolean");
                break;
            case "choice":
            case "multichoice": {
                ObjectNode x = c.putObject("choice");
                x.put("allowTextEntry", f.fillIn);
                ArrayNode a = x.putArray("choices");
                f.choices.forEach(a::add);
                x.put("displayAs", f.kind.equals("multichoice") ? "checkBoxes" : "dropDownMenu");
                if (f.kind.equals("multichoice")) {
                    x.put("allowMultipleSelection", true);
                }
                break;
            }
            case "datetime": {
                ObjectNode x = c.putObject("dateTime");
                x.put("displayAs", "default");
                x.put("format", f.dateOnly ? "dateOnly" : "dateTime");
                break;
            }
            case "lookup": {
                ObjectNode x = c.putObject("lookup");
                x.put("allowMultipleValues", f.multi);
                x.put("allowUnlimitedLength", false);
                x.put("columnName", f.lookupField);
                x.put("listId", f.lookupListId);
                break;
            }
            case "user": {
                ObjectNode x = c.putObject("personOrGroup");
                x.put("allowMultipleSelection", f.multi);
                x.put("chooseFromType", "peopleOnly");
                x.put("displayAs", "nameWithPresence");
                break;
            }
            case "url":
                c.putObject("hyperlinkOrPicture").put("isPicture", false);
                break;
            case "calculated": {
                ObjectNode x = c.putObject("calculated");
                x.put("format", f.dateOnly ? "dateOnly" : "");
                x.put("formula", f.formula);
                x.put("outputType", f.outputType.toLowerCase(Locale.ROOT));
                break;
            }
            case "geolocation":
                c.putObject("geolocation");
                break;
            case "image":
                c.putObject("thumbnail");
                break;
            default:
                break;
        }
        return c;
    }

    /**
     * Only LCIDs 1031, 1036 and 2057 get their own locale here, and every other LCID, such as
     * 1041, comes back as en-us, while SharePoint currency columns support many more locales.
     */
    static String localeOf(int lcid) {
        switch (lcid) {
            case 1031:
                return "de-de";
            case 1036:
                return "fr-fr";
            case 2057:
                return "en-gb";
            default:
                return "en-us";
        }
    }

    /**
     * Any locale other than de-de, fr-fr or en-gb, including null, maps to 1033 here, so a
     * currency column posted with a locale such as ja-jp keeps 1033 instead of that locale's own
     * LCID.
     */
    static int lcidOf(String locale) {
        switch (locale == null ? "" : locale.toLowerCase(Locale.ROOT)) {
            case "de-de":
                return 1031;
            case "fr-fr":
                return 1036;
            case "en-gb":
                return 2057;
            default:
                return 1033;
        }
    }

    /** A field from a Graph columnDefinition that a client posts; null when it names no type. */
    static Tenant.Field fromGraphColumn(JsonNode c) {
        Tenant.Field f = new Tenant.Field();
        f.internalName = text(c, "name");
        f.title = c.hasNonNull("displayName") ? text(c, "displayName") : f.internalName;
        f.description = c.hasNonNull("description") ? text(c, "description") : "";
        f.group = c.hasNonNull("columnGroup") ? text(c, "columnGroup") : "Custom Columns";
        f.enforceUnique = c.path("enforceUniqueValues").asBoolean(false);
        f.hidden = c.path("hidden").asBoolean(false);
        f.indexed = c.path("indexed").asBoolean(false) || f.enforceUnique;
        f.required = c.path("required").asBoolean(false);
        if (c.hasNonNull("defaultValue") && c.get("defaultValue").hasNonNull("value")) {
            f.defaultValue = c.get("defaultValue").get("value").asText();
        }
        if (c.hasNonNull("text")) {
            JsonNode x = c.get("text");
            f.kind = x.path("allowMultipleLines").asBoolean(false) ? "note" : "text";
            f.richText = "richText".equals(x.path("textType").asText());
            f.appendOnly = x.path("appendChangesToExistingText").asBoolean(false);
        } else if (c.hasNonNull("number")) {
            f.kind = "number";
            JsonNode x = c.get("number");
            if (x.hasNonNull("minimum") && x.get("minimum").asDouble() > -Double.MAX_VALUE) {
                f.minimum = x.get("minimum").asDouble();
            }
            if (x.hasNonNull("maximum") && x.get("maximum").asDouble() < Double.MAX_VALUE) {
                f.maximum = x.get("maximum").asDouble();
            }
        } else if (c.hasNonNull("currency")) {
            f.kind = "currency";
            f.currencyLcid = lcidOf(c.get("currency").path("locale").asText(null));
        } else if (c.hasNonNull("boolean")) {
            f.kind = "boolean";
        } else if (c.hasNonNull("choice")) {
            JsonNode x = c.get("choice");
            f.kind = "checkBoxes".equals(x.path("displayAs").asText()) || x.path("allowMultipleSelection").asBoolean(false)
                    ? "multichoice" : "choice";
            f.fillIn = x.path("allowTextEntry").asBoolean(false);
            x.path("choices").forEach(v -> f.choices.add(v.asText()));
        } else if (c.hasNonNull("dateTime")) {
            f.kind = "datetime";
            f.dateOnly = "dateOnly".equals(c.get("dateTime").path("format").asText());
        } else if (c.hasNonNull("lookup")) {
            JsonNode x = c.get("lookup");
            f.kind = "lookup";
            f.multi = x.path("allowMultipleValues").asBoolean(false);
            f.lookupListId = x.path("listId").asText(null);
            f.lookupField = x.hasNonNull("columnName") ? x.get("columnName").asText() : "Title";
        } else if (c.hasNonNull("personOrGroup")) {
            f.kind = "user";
            f.multi = c.get("personOrGroup").path("allowMultipleSelection").asBoolean(false);
        } else if (c.hasNonNull("calculated")) {
            JsonNode x = c.get("calculated");
            f.kind = "calculated";
            f.formula = x.path("formula").asText("");
            f.outputType = capitalize(x.path("outputType").asText("number"));
            f.readOnly = true;
        } else if (c.hasNonNull("geolocation")) {
            f.kind = "geolocation";
        } else if (c.hasNonNull("hyperlinkOrPicture")) {
            f.kind = "url";
        } else if (c.hasNonNull("thumbnail")) {
            f.kind = "image";
        } else {
            return null;
        }
        return f;
    }

    static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ------------------------------------------------------------------ SharePoint REST fields

    /** The SharePoint REST (verbose) field object of a field. */
    static ObjectNode spField(Tenant t, Tenant.SpList l, Tenant.Field f) {
        Object[] type = spType(f);
        String uri = t.webUrl(l.web) + "/_api/Web/Lists(guid'" + l.id + "')/Fields(guid'" + f.id + "')";
        ObjectNode o = NF.objectNode();
        ObjectNode md = o.putObject("__metadata");
        md.put("id", uri);
        md.put("uri", uri);
        md.put("type", (String) type[2]);
        o.put("AutoIndexed", false);
        o.put("CanBeDeleted", !f.builtIn && f.locationPart == null);
        o.put("ClientSideComponentId", "00000000-0000-0000-0000-000000000000");
        if (f.defaultValue == null) {
            o.putNull("DefaultValue");
        } else {
            o.put("DefaultValue", f.defaultValue);
        }
        o.put("Description", f.description);
        o.put("Direction", "none");
        o.put("EnforceUniqueValues", f.enforceUnique);
        o.put("EntityPropertyName", f.entityPropertyName());
        o.put("Filterable", true);
        o.put("FromBaseType", f.builtIn);
        o.put("Group", f.group);
        o.put("Hidden", f.hidden);
        o.put("Id", f.id);
        o.put("Indexed", f.indexed);
        o.put("InternalName", f.internalName);
        o.put("JSLink", "clienttemplates.js");
        o.put("ReadOnlyField", f.readOnly);
        o.put("Required", f.required);
        o.put("SchemaXml", schemaXml(l, f, type));
        o.put("Scope", l.rootFolderUrl());
        o.put("Sealed", f.builtIn);
        o.put("Sortable", true);
        o.put("StaticName", f.internalName);
        o.put("Title", f.title);
        o.put("FieldTypeKind", (Integer) type[0]);
        o.put("TypeAsString", (String) type[1]);
        o.put("TypeDisplayName", (String) type[3]);
        o.put("TypeShortDescription", (String) type[3]);
        o.putNull("ValidationFormula");
        o.putNull("ValidationMessage");
        switch (f.kind) {
            case "text":
                // MaxLength is fixed at 255 here rather than read from the field, unlike
                // SharePoint, which returns the length set on the field.
                o.put("MaxLength", 255);
                break;
            case "note":
                o.put("AllowHyperlink", f.richText);
                o.put("AppendOnly", f.appendOnly);
                o.put("NumberOfLines", f.lines);
                o.put("RestrictedMode", !f.richText);
                o.put("RichText", f.richText);
                o.put("UnlimitedLengthInDocumentLibrary", false);
                break;
            case "number":
            case "currency":
                o.put("CommaSeparator", true);
                o.put("MaximumValue", f.maximum == null ? Double.MAX_VALUE : f.maximum);
                o.put("MinimumValue", f.minimum == null ? -Double.MAX_VALUE : f.minimum);
                if (f.kind.equals("currency")) {
                    o.put("CurrencyLocaleId", f.currencyLcid);
                }
                break;
            case "choice":
            case "multichoice": {
                ObjectNode ch = o.putObject("Choices");
                ch.putObject("__metadata").put("type", "Collection(Edm.String)");
                ArrayNode r = ch.putArray("results");
                f.choices.forEach(r::add);
                o.put("FillInChoice", f.fillIn);
                o.putNull("Mappings");
                if (f.kind.equals("choice")) {
                    o.put("EditFormat", 0);
                    o.putNull("CustomFormatter");
                }
                break;
            }
            case "datetime":
                o.put("DateTimeCalendarType", 0);
                o.put("DisplayFormat", f.dateOnly ? 0 : 1);
                o.put("FriendlyDisplayFormat", 0);
                break;
            case "lookup":
                o.put("AllowMultipleValues", f.multi);
                o.put("LookupField", f.lookupField);
                o.put("LookupList", "{" + f.lookupListId + "}");
                o.put("LookupWebId", l.web.id);
                o.putNull("PrimaryFieldId");
                o.put("RelationshipDeleteBehavior", 0);
                o.put("UnlimitedLengthInDocumentLibrary", false);
                break;
            case "user":
                o.put("AllowMultipleValues", f.multi);
                o.put("LookupField", "ImnName");
                o.put("LookupList", "{" + Tenant.guidFrom(l.web.coll.id + ":userinfo") + "}");
                o.put("AllowDisplay", true);
                o.put("Presence", true);
                o.put("SelectionGroup", 0);
                o.put("SelectionMode", 0);
                break;
            case "url":
                o.put("DisplayFormat", 0);
                break;
            case "calculated":
                o.put("CurrencyLocaleId", f.currencyLcid);
                o.put("DateFormat", f.dateOnly ? 0 : 1);
                o.put("Formula", f.formula);
                o.put("OutputType", outputTypeKind(f.outputType));
                break;
            case "taxonomy":
                o.put("AllowMultipleValues", f.multi);
                o.put("IsKeyword", false);
                o.put("SspId", Tenant.guidFrom("termstore"));
                o.put("TermSetId", Tenant.guidFrom("termset:" + f.internalName));
                o.put("TextField", f.textFieldId);
                o.put("AnchorId", "00000000-0000-0000-0000-000000000000");
                break;
            default:
                break;
        }
        return o;
    }

    static int outputTypeKind(String outputType) {
        switch (outputType) {
            case "Text":
                return 2;
            case "DateTime":
                return 4;
            case "Boolean":
                return 8;
            case "Currency":
                return 10;
            default:
                return 9;
        }
    }

    static String outputTypeName(int kind) {
        switch (kind) {
            case 2:
                return "Text";
            case 4:
                return "DateTime";
            case 8:
                return "Boolean";
            case 10:
                return "Currency";
            default:
                return "Number";
        }
    }

    private static String schemaXml(Tenant.SpList l, Tenant.Field f, Object[] type) {
        // The SchemaXml built here carries only the attributes written below, while SharePoint's
        // own SchemaXml for a field holds more, such as ColName and RowOrdinal.
        StringBuilder sb = new StringBuilder("<Field");
        attr(sb, "Type", (String) type[1]);
        attr(sb, "DisplayName", f.title);
        attr(sb, "Required", f.required ? "TRUE" : "FALSE");
        attr(sb, "EnforceUniqueValues", f.enforceUnique ? "TRUE" : "FALSE");
        attr(sb, "Indexed", f.indexed ? "TRUE" : "FALSE");
        if (f.kind.equals("lookup") || f.kind.equals("user") || f.kind.equals("taxonomy")) {
            attr(sb, "Mult", f.multi ? "TRUE" : "FALSE");
        }
        if (f.kind.equals("choice")) {
            attr(sb, "Format", "Dropdown");
            attr(sb, "FillInChoice", f.fillIn ? "TRUE" : "FALSE");
        }
        if (f.kind.equals("datetime")) {
            attr(sb, "Format", f.dateOnly ? "DateOnly" : "DateTime");
        }
        if (f.kind.equals("lookup")) {
            attr(sb, "List", "{" + f.lookupListId + "}");
            attr(sb, "ShowField", f.lookupField);
        }
        attr(sb, "ID", "{" + f.id + "}");
        attr(sb, "SourceID", "{" + l.id + "}");
        attr(sb, "StaticName", f.internalName);
        attr(sb, "Name", f.internalName);
        if (f.hidden) {
            attr(sb, "Hidden", "TRUE");
        }
        return sb.append(" />").toString();
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(xml(value)).append('"');
    }

    private static String xml(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A field from a SharePoint REST field creation body; null when its type is unknown. */
    static Tenant.Field fromSpField(JsonNode b) {
        String metadataType = b.path("__metadata").path("type").asText(null);
        int kindNumber = b.path("FieldTypeKind").asInt(-1);
        String typeAsString = b.path("TypeAsString").asText(null);
        boolean multi = b.path("AllowMultipleValues").asBoolean(false);
        String schema = b.path("SchemaXml").asText("");
        if (typeAsString == null) {
            typeAsString = xmlAttr(schema, "Type");
        }
        if (kindNumber < 0 && metadataType == null && typeAsString != null) {
            kindNumber = kindFromTypeAsString(typeAsString);
        }
        String kind = kindOf(kindNumber, typeAsString, metadataType, multi);
        if (kind == null) {
            return null;
        }
        Tenant.Field f = new Tenant.Field();
        f.kind = kind;
        f.title = b.path("Title").asText(xmlAttr(schema, "DisplayName"));
        f.description = b.path("Description").asText("");
        f.group = b.hasNonNull("Group") ? b.get("Group").asText() : "Custom Columns";
        f.required = b.path("Required").asBoolean("TRUE".equals(xmlAttr(schema, "Required")));
        f.enforceUnique = b.path("EnforceUniqueValues").asBoolean(false);
        f.indexed = b.path("Indexed").asBoolean(false) || f.enforceUnique;
        f.hidden = b.path("Hidden").asBoolean("TRUE".equals(xmlAttr(schema, "Hidden")));
        f.multi = multi || "TRUE".equals(xmlAttr(schema, "Mult")) || "UserMulti".equals(typeAsString)
                || "LookupMulti".equals(typeAsString) || "TaxonomyFieldTypeMulti".equals(typeAsString);
        if (b.hasNonNull("DefaultValue")) {
            f.defaultValue = b.get("DefaultValue").asText();
        }
        f.fillIn = b.path("FillInChoice").asBoolean(false);
        b.path("Choices").path("results").forEach(v -> f.choices.add(v.asText()));
        if (b.path("Choices").isArray()) {
            b.path("Choices").forEach(v -> f.choices.add(v.asText()));
        }
        if (b.hasNonNull("LookupList")) {
            f.lookupListId = Tenant.stripBraces(b.get("LookupList").asText());
        }
        if (b.hasNonNull("LookupField")) {
            f.lookupField = b.get("LookupField").asText();
        }
        if (b.hasNonNull("Formula")) {
            f.formula = b.get("Formula").asText();
            f.readOnly = true;
        }
        if (b.hasNonNull("OutputType")) {
            f.outputType = b.get("OutputType").isInt() ? outputTypeName(b.get("OutputType").asInt())
                    : capitalize(b.get("OutputType").asText());
        }
        f.dateOnly = b.path("DisplayFormat").asInt(1) == 0 && f.kind.equals("datetime")
                || "DateOnly".equals(xmlAttr(schema, "Format"));
        if (b.hasNonNull("CurrencyLocaleId")) {
            f.currencyLcid = b.get("CurrencyLocaleId").asInt(1033);
        }
        f.richText = b.path("RichText").asBoolean(false);
        f.appendOnly = b.path("AppendOnly").asBoolean(false);
        f.lines = b.path("NumberOfLines").asInt(6);
        if (b.hasNonNull("MinimumValue")) {
            f.minimum = b.get("MinimumValue").asDouble();
        }
        if (b.hasNonNull("MaximumValue")) {
            f.maximum = b.get("MaximumValue").asDouble();
        }
        return f;
    }

    private static int kindFromTypeAsString(String t) {
        switch (t) {
            case "Text":
                return 2;
            case "Note":
                return 3;
            case "DateTime":
                return 4;
            case "Choice":
                return 6;
            case "Lookup":
            case "LookupMulti":
                return 7;
            case "Boolean":
                return 8;
            case "Number":
                return 9;
            case "Currency":
                return 10;
            case "URL":
                return 11;
            case "MultiChoice":
                return 15;
            case "Calculated":
                return 17;
            case "User":
            case "UserMulti":
                return 20;
            case "Geolocation":
                return 31;
            case "Location":
                return 33;
            case "Thumbnail":
                return 34;
            default:
                return -1;
        }
    }

    static String xmlAttr(String xml, String name) {
        if (xml == null) {
            return null;
        }
        int i = xml.indexOf(" " + name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        int end = xml.indexOf('"', start);
        return end < 0 ? null : xml.substring(start, end).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    // ------------------------------------------------------------------ values

    static String text(JsonNode n, String name) {
        JsonNode v = n.get(name);
        return v == null || v.isNull() ? null : v.asText();
    }

    /** A date-time text in the form that Graph and SharePoint answer, "2024-01-15T08:00:00Z". */
    static String normalizeDate(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(v).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        } catch (Exception e) {
            // not an instant
        }
        try {
            return OffsetDateTime.parse(v).toInstant().toString();
        } catch (Exception e) {
            // not with an offset
        }
        try {
            return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toString();
        } catch (Exception e) {
            // not a local date-time
        }
        try {
            return LocalDate.parse(v.length() >= 10 ? v.substring(0, 10) : v).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
        } catch (Exception e) {
            throw new ApiError(400, "invalidRequest", "Invalid date value \"" + v + "\"");
        }
    }

    static Double toDouble(JsonNode v, Tenant.Field f) {
        if (v.isNumber()) {
            return v.asDouble();
        }
        String s = v.asText().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalidRequest", "Invalid number value \"" + s + "\" for field \"" + f.internalName + "\"");
        }
    }

    static Boolean toBoolean(JsonNode v) {
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        String s = v.asText().trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("1") || s.equals("yes");
    }

    /** Lowers the first letter of every key, so "Coordinates"/"Latitude" become
     * "coordinates"/"latitude" as Graph writes location values. */
    static Object lowerKeys(JsonNode n) {
        if (n.isObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> it = n.properties().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (e.getKey().startsWith("__") || e.getKey().startsWith("@")) {
                    continue;
                }
                String k = e.getKey().isEmpty() ? e.getKey()
                        : Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                m.put(k, lowerKeys(e.getValue()));
            }
            return m;
        }
        if (n.isArray()) {
            List<Object> l = new ArrayList<>();
            n.forEach(x -> l.add(lowerKeys(x)));
            return l;
        }
        if (n.isNumber()) {
            return n.asDouble();
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        return n.isNull() ? null : n.asText();
    }

    static Object plain(JsonNode n) {
        if (n.isObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            n.properties().forEach(e -> {
                if (!e.getKey().startsWith("__") && !e.getKey().startsWith("@")) {
                    m.put(e.getKey(), plain(e.getValue()));
                }
            });
            return m;
        }
        if (n.isArray()) {
            List<Object> l = new ArrayList<>();
            n.forEach(x -> l.add(plain(x)));
            return l;
        }
        if (n.isIntegralNumber()) {
            return n.asLong();
        }
        if (n.isNumber()) {
            return n.asDouble();
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        return n.isNull() ? null : n.asText();
    }

    /** The elements of a collection value: an array, {"results": [...]} or a single value. */
    static List<JsonNode> elements(JsonNode v) {
        List<JsonNode> result = new ArrayList<>();
        JsonNode a = v.isObject() && v.has("results") ? v.get("results") : v;
        if (a.isArray()) {
            a.forEach(result::add);
        } else if (a.isTextual() && a.asText().trim().startsWith("[")) {
            try {
                Json.MAPPER.readTree(a.asText()).forEach(result::add);
            } catch (Exception e) {
                result.add(a);
            }
        } else if (!a.isNull()) {
            result.add(a);
        }
        return result;
    }

    /** The parsed JSON of a text value that holds an object, else the value itself. */
    static JsonNode parsedIfJson(JsonNode v) {
        if (v.isTextual()) {
            String s = v.asText().trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                try {
                    return Json.MAPPER.readTree(s);
                } catch (Exception e) {
                    return v;
                }
            }
        }
        return v;
    }

    /**
     * The stored form of a value written to a field, from Graph (fields of an item) or from
     * SharePoint REST (properties of an item; lookups and people come as ids through "&lt;name&gt;Id").
     * Null removes the value.
     */
    static Object store(Tenant t, Tenant.SpList l, Tenant.Field f, JsonNode v, boolean idsGiven) {
        if (v == null || v.isNull() || (v.isTextual() && v.asText().isEmpty() && !f.kind.equals("text") && !f.kind.equals("note"))) {
            return null;
        }
        switch (f.kind) {
            case "text":
            case "note":
            case "choice":
            case "computed":
            case "calculated":
                return v.isValueNode() ? v.asText() : v.toString();
            case "number":
            case "currency":
                return toDouble(v, f);
            case "boolean":
                return toBoolean(v);
            case "datetime":
                return normalizeDate(v.asText());
            case "multichoice": {
                List<String> values = new ArrayList<>();
                for (JsonNode e : elements(parsedIfJson(v))) {
                    values.add(e.asText());
                }
                return values;
            }
            case "lookup":
            case "user": {
                List<Integer> ids = new ArrayList<>();
                for (JsonNode e : elements(parsedIfJson(v))) {
                    JsonNode x = parsedIfJson(e);
                    Integer id = null;
                    if (x.isObject()) {
                        JsonNode lid = x.has("LookupId") ? x.get("LookupId") : x.get("lookupId");
                        id = lid == null || lid.isNull() ? null : lid.asInt();
                    } else if (x.isNumber() || x.asText().matches("-?\\d+")) {
                        id = x.asInt();
                    } else if (f.kind.equals("user") && !idsGiven) {
                        Tenant.DirUser d = t.dirUser(x.asText());
                        if (d != null) {
                            id = t.ensureSiteUser(l.web.coll, d).id;
                        }
                    }
                    if (id == null) {
                        throw new ApiError(400, "invalidRequest", "Invalid lookup value \"" + x + "\" for field \""
                                + f.internalName + "\"");
                    }
                    if (f.kind.equals("user") && t.siteUser(l.web.coll, id) == null && t.group(l.web.coll, id) == null) {
                        throw new ApiError(400, "invalidRequest", "The user with id " + id + " does not exist or is not unique.");
                    }
                    if (id > 0) {
                        ids.add(id);
                    }
                }
                return ids.isEmpty() ? null : ids;
            }
            case "url": {
                JsonNode x = parsedIfJson(v);
                Map<String, Object> m = new LinkedHashMap<>();
                if (x.isObject()) {
                    m.put("Description", x.hasNonNull("Description") ? x.get("Description").asText() : x.path("Url").asText());
                    m.put("Url", x.path("Url").asText());
                } else {
                    m.put("Description", x.asText());
                    m.put("Url", x.asText());
                }
                return m;
            }
            case "geolocation": {
                JsonNode x = parsedIfJson(v);
                Object lowered = lowerKeys(x);
                if (lowered instanceof Map && !((Map<?, ?>) lowered).containsKey("coordinates")) {
                    Map<?, ?> m = (Map<?, ?>) lowered;
                    Map<String, Object> coordinates = new LinkedHashMap<>();
                    coordinates.put("latitude", m.get("latitude"));
                    coordinates.put("longitude", m.get("longitude"));
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("coordinates", coordinates);
                    return result;
                }
                return lowered;
            }
            case "location":
                return lowerKeys(parsedIfJson(v));
            case "taxonomy":
                return plain(parsedIfJson(v));
            case "image":
                return v.isValueNode() ? v.asText() : v.toString();
            default:
                return v.isValueNode() ? v.asText() : v.toString();
        }
    }

    /** The stored form of a value given in tenant.json. */
    static Object fromTenantFile(Tenant t, Tenant.SpList l, Tenant.Field f, JsonNode v) {
        return store(t, l, f, v, false);
    }

    // ------------------------------------------------------------------ reading values

    static String lookupValue(Tenant t, Tenant.SpList l, Tenant.Field f, int id) {
        if (f.kind.equals("user")) {
            Tenant.SiteUser u = t.siteUser(l.web.coll, id);
            if (u != null) {
                return u.title;
            }
            Tenant.SiteGroup g = t.group(l.web.coll, id);
            return g == null ? "" : g.title;
        }
        Tenant.SpList target = f.lookupListId == null ? null : t.listById(l.web, f.lookupListId);
        if (target == null) {
            return "";
        }
        Tenant.Item item = target.item(id);
        if (item == null) {
            return "";
        }
        Object v = item.values.get(f.lookupField);
        if (f.lookupField.equals("ID")) {
            return String.valueOf(item.id);
        }
        return v == null ? "" : String.valueOf(v);
    }

    /** The JSON of a stored value; whole numbers are written without a fraction, as Graph does. */
    static JsonNode toNode(Object v) {
        if (v instanceof Double && !((Double) v).isInfinite() && ((Double) v) % 1 == 0 && Math.abs((Double) v) < 1e15) {
            return NF.numberNode(((Double) v).longValue());
        }
        return Json.MAPPER.valueToTree(v);
    }

    /** The value of a derived location part ("Office: City") from its location field. */
    static Object locationPart(Tenant.SpList l, Tenant.Item i, Tenant.Field f) {
        Tenant.Field location = l.fieldById(f.textFieldId);
        if (location == null) {
            return null;
        }
        Object v = i.values.get(location.internalName);
        if (!(v instanceof Map)) {
            return null;
        }
        Object address = ((Map<?, ?>) v).get("address");
        if (!(address instanceof Map)) {
            return null;
        }
        Object part = ((Map<?, ?>) address).get(Character.toLowerCase(f.locationPart.charAt(0)) + f.locationPart.substring(1));
        return part == null ? null : String.valueOf(part);
    }
}
