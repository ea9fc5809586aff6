/*
 * Wraps one lazily built Jackson XML mapper. It serialises objects to XML text and reads a field
 * schema string into SchemaXml, turning Jackson processing failures into null returns instead of
 * exceptions.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.pojo.SchemaXml;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;

import java.util.Objects;

public class XmlMapper {

    private static ObjectMapper MAPPER;

    public static ObjectMapper Mapper() {
        if (Objects.isNull(MAPPER)) {
            JacksonXmlModule xmlModule = new JacksonXmlModule();
            // With wrapping off, collections map to repeated elements with no enclosing wrapper
            // element, both when reading and when writing.
            xmlModule.setDefaultUseWrapper(false);
            // Fully qualified because this class shares the simple name XmlMapper with the Jackson
            // class.
            MAPPER = new com.fasterxml.jackson.dataformat.xml.XmlMapper(xmlModule);
        }
        return MAPPER;
    }

    public static String toString(Object xmlData) {
        try {
            return Mapper().writeValueAsString(xmlData);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    public static SchemaXml toSchemaXml(String xmlFieldString) {
        // Empty input returns null without calling the mapper, the same result as unparsable
        // input.
        if (!StringUtils.isEmpty(xmlFieldString)) {
            return readValue(xmlFieldString, SchemaXml.class);
        } else {
            return null;
        }
    }

    private static <T> T readValue(String content, Class<T> valueType) {
        try {
            return Mapper().readValue(content, valueType);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private static <T> T readValue(String content, TypeReference<T> valueType) {
        try {
            return Mapper().readValue(content, valueType);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
