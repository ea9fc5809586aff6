/*
 * Uses two JSON libraries. A shared Gson instance handles toJson, fromJson and the building of
 * Gson JsonElement values from strings. readJsonValue and the map readers use the ObjectMapper
 * bean fetched from the application context on every call. The Gson path returns null for null or
 * blank input, while the Jackson path returns null for empty content but rethrows parse failures.
 */
package com.company.office365.sharepoint.util;

import com.company.core.ApplicationContextProvider;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class JsonUtils
{
    private static final Class<JsonPrimitive> DEFAULT_JSON_ELEMENT_CLASS =  JsonPrimitive.class;

    private static final String MSG_JSON_ELEMENT_CLASS_WILL_BE_USED_BY_DEFAULT =
        "JsonElement class \"" + DEFAULT_JSON_ELEMENT_CLASS.getName() + "\" will be used by default";

    private static final String MSG_IT_IS_IMPOSSIBLE_TO_CREATE_JSON_ELEMENT_INSTANCE =
        "It is impossible to create %s-instance from \"%s\"!";

    private static final Gson gson = new Gson();

    private JsonUtils() {}

    public static String toJson(Object object)
    {
        return Objects.nonNull(object) ? gson.toJson(object) : null;
    }

    public static <T> T fromJson(String json, Class<T> classOfT)
    {
        // Whitespace-only input is treated like null and never reaches Gson, so "   " gives null
        // rather than a parse error.
        return Objects.nonNull(json) && !json.trim().isEmpty() ? gson.fromJson(json, classOfT) : null;
    }

    /**
     * Catches Throwable, so Gson syntax errors, type mismatches and even Errors all end as null.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static <T> T fromJsonIgnoringErrors(String json, Class<T> classOfT)
    {
        try
        {
            return fromJson(json, classOfT);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public static JsonElement convertStringToJsonElement
    (
        String className,
        String value,
        BiConsumer<String, Throwable> errorLogger
    )
    {
        Class<? extends JsonElement> jsonElementClass;
        try
        {
            //noinspection unchecked
            jsonElementClass = (Class<? extends JsonElement>) Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // An unknown class name is logged and replaced by JsonPrimitive, so the value is still
            // converted rather than dropped.
            errorLogger.accept(MSG_JSON_ELEMENT_CLASS_WILL_BE_USED_BY_DEFAULT, e);
            jsonElementClass = DEFAULT_JSON_ELEMENT_CLASS;
        }

        String clarifiedClassName = jsonElementClass.getName();

        value = StringUtils.removeDoubleQuotePrefixAndSuffix(value);

        Object jsonElement = null;
        try
        {
            // Names are compared exactly, so subclasses of these four types go to the reflective
            // constructor branch. The JsonNull branch ignores the value entirely.
            if (clarifiedClassName.equals(JsonNull.class.getName()))
            {
                jsonElement = getJsonNullValue();
            }
            else if (clarifiedClassName.equals(JsonPrimitive.class.getName()))
            {
                jsonElement = convertStringToJsonPrimitive(value);
            }
            else if (clarifiedClassName.equals(JsonArray.class.getName()))
            {
                jsonElement = convertStringToJsonArray(value);
            }
            else if (clarifiedClassName.equals(JsonObject.class.getName()))
            {
                jsonElement = convertStringToJsonObject(value);
            }
            else
            {
                jsonElement = convertStringToJsonElementByClass(jsonElementClass, value);
            }
        }
        catch (Throwable t)
        {
            // Any failure in a branch, including the RuntimeException from reflection, is passed
            // to the logger with the class name and the stripped value, and null is returned.
            errorLogger.accept(String.format(MSG_IT_IS_IMPOSSIBLE_TO_CREATE_JSON_ELEMENT_INSTANCE, clarifiedClassName, value), t);
        }

        return (JsonElement) jsonElement;
    }

    private static JsonElement getJsonNullValue()
    {
        return JsonNull.INSTANCE;
    }

    public static JsonPrimitive convertStringToJsonPrimitive(String value)
    {
        return new JsonPrimitive(value);
    }

    public static JsonArray convertStringToJsonArray(String value)
    {
        // Goes through fromJson, so blank input yields null without any exception reaching the
        // logger.
        return fromJson(value, JsonArray.class);
    }

    private static JsonObject convertStringToJsonObject(String value)
    {
        return fromJson(value, JsonObject.class);
    }

    private static JsonElement convertStringToJsonElementByClass
    (
        Class<? extends JsonElement> jsonElementClass,
        String value
    )
    {
        try
        {
            // Requires a public constructor taking one String. Its absence, or a constructor that
            // throws, is wrapped in a RuntimeException for the caller's catch to log.
            return jsonElementClass.getConstructor(String.class).newInstance(value);
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static ObjectMapper getApplicationContextObjectMapper()
    {
        return ApplicationContextProvider.getBean(ObjectMapper.class);
    }

    public static <T> T readJsonValue(String content, Class <T> valueType)
    {
        T jsonValue = null;

        if (StringUtils.notEmpty(content))
        {
            try
            {
                jsonValue = getApplicationContextObjectMapper().readValue(content, valueType);
            }
            catch (JsonProcessingException e)
            {
                // Unlike JsonMapper, a malformed or mismatched document is rethrown as a
                // RuntimeException here rather than turned into null.
                throw new RuntimeException(e);
            }
        }

        return jsonValue;
    }

    public static Map<?, ?> readJsonMap(String content)
    {
        // With Map.class, nested objects arrive as maps and arrays as lists. A top-level JSON
        // array fails with a RuntimeException.
        return readJsonValue(content, Map.class);
    }

    public static Map<String, String> readJsonStringMap(String content)
    {
        Map<?, ?> jsonMap = readJsonMap(content);

        return Objects.nonNull(jsonMap) ? StringUtils.mapToStringMap(jsonMap) : null;
    }
}
