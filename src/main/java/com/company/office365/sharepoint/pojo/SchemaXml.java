/*
 * Models a Sharepoint field definition as a flat map of XML attributes. Jackson's any-setter fills
 * the map from every attribute it reads. The annotated getters expose selected attributes as
 * strings, and toXml writes the whole map back as one self-closing Field element. Nothing is
 * parsed or converted on the way in or out: each value stays as it was stored.
 */
package com.company.office365.sharepoint.pojo;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.springframework.web.util.HtmlUtils;

@JacksonXmlRootElement(localName = "Field")
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaXml {
    
    /**
     * The only state of the object: every getter, contains, toXml and toString read this map, and
     * only set writes to it.
     */
    @JsonIgnore
    private final Map<String, Object> additionalProperties = new HashMap<>();

    @JsonIgnore
    public static final String KEY_DISPLAY_NAME = "DisplayName";
    
    @JsonIgnore
    public static final String KEY_CUSTOM_FORMATTER = "CustomFormatter";
    
    @JsonIgnore
    public static final String KEY_COMMA_SEPARATOR = "CommaSeparator";
    
    @JsonIgnore
    public static final String KEY_FORMAT = "Format";
    
    @JsonIgnore
    public static final String KEY_FILL_IN_CHOICE = "FillInChoice";
    
    @JsonIgnore
    public static final String KEY_TYPE = "Type";
    
    @JsonIgnore
    public static final String KEY_HIDDEN = "Hidden";
    
    @JsonIgnore
    public static final String KEY_IS_MODERN = "IsModern";
    
    @JsonIgnore
    public static final String KEY_TITLE = "Title";
    
    @JsonIgnore
    public static final String KEY_COL_NAME = "ColName";
    
    @JsonIgnore
    public static final String KEY_ROW_ORDINAL = "RowOrdinal";

    /**
     * Each getter returns null when its key was never set, and the NON_NULL inclusion then leaves
     * that attribute out when Jackson writes the object.
     */
    @JacksonXmlProperty(isAttribute = true, localName = KEY_DISPLAY_NAME)
    public String getDisplayName() { return this.get(KEY_DISPLAY_NAME); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_COMMA_SEPARATOR)
    public String getCommaSeparator() { return this.get(KEY_COMMA_SEPARATOR); }

    @JacksonXmlProperty(isAttribute = true, localName = KEY_FORMAT)
    public String getFormat() { return this.get(KEY_FORMAT); }
    
    /**
     * Returns the attribute text as stored, not a parsed boolean; isHidden and isModern work the
     * same way.
     */
    @JacksonXmlProperty(isAttribute = true, localName = KEY_FILL_IN_CHOICE)
    public String isFillInChoice() { return this.get(KEY_FILL_IN_CHOICE); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_TYPE)
    public String getType() { return this.get(KEY_TYPE); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_HIDDEN)
    public String isHidden() { return this.get(KEY_HIDDEN); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_IS_MODERN)
    public String isModern() { return this.get(KEY_IS_MODERN); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_TITLE)
    public String getTitle() { return this.get(KEY_TITLE); }
    
    @JacksonXmlProperty(isAttribute = true, localName = KEY_COL_NAME)
    public String getColName() { return this.get(KEY_COL_NAME); }

    @JacksonXmlProperty(isAttribute = true, localName = KEY_ROW_ORDINAL)
    public String getRowOrdinal() { return this.get(KEY_ROW_ORDINAL); }

    @JacksonXmlProperty(isAttribute = true, localName = KEY_CUSTOM_FORMATTER)
    public String getCustomFormatter() { return this.get(KEY_CUSTOM_FORMATTER); }
    

    /**
     * Tells a missing key apart from a key stored with a null value, which get alone cannot do.
     */
    @JsonIgnore
    public boolean contains(String keyName) {
        return this.additionalProperties.containsKey(keyName);
    }
    
    /**
     * The target type comes from the caller, so a value of the wrong class fails with
     * ClassCastException in the getter that returns it, not here.
     */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    private <T> T get(String name) {
        if (contains(name)) {
            return (T) this.additionalProperties.get(name);
        }
        return null;
    }
        
    /**
     * Receives every attribute during deserialization, including those without a getter; a
     * repeated name replaces the earlier value.
     */
    @JsonAnySetter
    public void set(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
    
    /**
     * Writes every stored attribute in HashMap order, not only those with getters. Values go
     * through String.valueOf, so a null value prints as "null", and are then escaped, so R&D prints
     * as R&amp;D. DisplayName=Total gives <Field DisplayName="Total" />, and an empty map gives
     * <Field />.
     */
    @JsonIgnore
    public String toXml() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<Field");
        additionalProperties.forEach((k, v) -> {
            sb.append(' ').append(k).append("=\"").append(HtmlUtils.htmlEscape(String.valueOf(v), StandardCharsets.UTF_8.name())).append("\"");
        });
        return sb.append(" />").toString();
    }
    
    @JsonIgnore
    @Override
    public String toString() {
        // Lists keys only and never values, so Title and Type give ['Title';'Type';] in whatever
        // order the map yields.
        final StringBuilder fieldNames = new StringBuilder();
        fieldNames.append('[');
        additionalProperties.forEach((k, v) -> {
            fieldNames.append('\'').append(k).append("';");
        });
        return fieldNames.append(']').toString();
    }
    
}
