/*
 * Converts between JSON text and the SharePoint pojo types with the ObjectMapper from
 * ApplicationContextProvider.getObjectMapper. Each reader returns null for empty input. Through
 * the private readValue overloads it also returns null for any JsonProcessingException, so
 * malformed JSON yields null rather than an exception. Many responses are first parsed into a
 * container class and unwrapped with getData(), or with getData().getResults() for lists; the rest
 * map straight onto the target type. The toString overloads serialize in the other direction, with
 * optional exception suppression.
 */
package com.company.office365.sharepoint.util;

import com.company.core.ApplicationContextProvider;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.error.SPErrorMessage;
import com.company.office365.sharepoint.pojo.error.SPErrorMessageContainer;
import com.company.office365.sharepoint.pojo.fs.SPFSItem;
import com.company.office365.sharepoint.pojo.fs.SPFSItemContainer;
import com.company.office365.sharepoint.pojo.fs.SPFSItemList;
import com.company.office365.sharepoint.pojo.fs.SPFSItemListContainer;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.SPListContainer;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldContainer;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.pojo.list.item.SPListItem;
import com.company.office365.sharepoint.pojo.list.item.SPListItemContainer;
import com.company.office365.sharepoint.pojo.list.item.SPListItemListContainer;
import com.company.office365.sharepoint.pojo.location.SPLocationValue;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValue;
import com.company.office365.sharepoint.pojo.url.SPFieldUrlValue;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.pojo.user.SPUserContainer;
import com.company.office365.sharepoint.pojo.user.SPUserListContainer;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class JsonMapper
{
    /**
     * Defaults to suppression: a serialization failure returns null, while a null object is
     * written as the JSON literal null, so a null result always means failure.
     */
    public static String toString(Object oData)
    {
        return toString(oData, true);
    }

    /**
     * With suppressException false, the JsonProcessingException is rethrown inside an unchecked
     * RuntimeException, so callers need no throws clause.
     */
    public static String toString(Object oData, boolean suppressException)
    {
        try
        {
            return ApplicationContextProvider.getObjectMapper().writeValueAsString(oData);
        }
        catch (JsonProcessingException e)
        {
            if (suppressException)
            {
                return null;
            }
            else
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static String toStringWithoutExceptionSuppression(Object oData)
    {
        return toString(oData, false);
    }

    /**
     * Error responses are read into SPErrorMessageContainer, and only its getError() part is
     * returned. Empty input and unparseable text both end as null.
     */
    public static SPErrorMessage toSPErrorMessage(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPErrorMessageContainer oDataContainer = readValue(oDataString, SPErrorMessageContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getError();
            }
        }
        return null;
    }

    public static SPImageFieldValue toSPImageFieldValue(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            // Parsed directly onto the value type without a container, as are the location, URL
            // and metadata readers below.
            return readValue(oDataString, SPImageFieldValue.class);
        }
        return null;
    }

    /**
     * File-system items arrive wrapped in SPFSItemContainer and getData() is returned. Blank or
     * unparseable input leaves the container null, giving null.
     */
    public static SPFSItem toSPFSItem(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPFSItemContainer oDataContainer = readValue(oDataString, SPFSItemContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }
        return null;
    }

    public static SPListItem toSPListItem(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPListItemContainer oDataContainer = readValue(oDataString, SPListItemContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }
        return null;
    }

    /**
     * The item list is reached through two levels, container then getData() then getResults(), so
     * the JSON must carry the items beneath the container's data object.
     */
    public static List<SPListItem> toSPListItemList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPListItemListContainer oDataContainer = readValue(oDataString, SPListItemListContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData().getResults();
            }
        }
        return null;
    }

    public static List<SPListField> toSPListFieldList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPListFieldListContainer oDataContainer = readValue(oDataString, SPListFieldListContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData().getResults();
            }
        }
        return null;
    }

    public static SPLocationValue toSPLocationValue(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, SPLocationValue.class);
        }
        return null;
    }

    public static SPFieldUrlValue toSPUrlValue(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, SPFieldUrlValue.class);
        }
        return null;
    }

    /**
     * The anonymous TypeReference subclass keeps the List element type at run time; with a raw
     * List target, Jackson would build each element as a map instead of SPFieldLookup.
     */
    public static List<SPFieldLookup> toSPLookupList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, new TypeReference<List<SPFieldLookup>>(){});
        }
        return null;
    }

    public static SPFSItemList toSPFSItemList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPFSItemListContainer oDataContainer = readValue(oDataString, SPFSItemListContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }
        return null;
    }

    public static SPList toSPList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPListContainer oDataContainer = readValue(oDataString, SPListContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }
        return null;
    }

    public static SPMetadata toSPMetadata(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, SPMetadata.class);
        }
        return null;
    }

    public static SPListField toSPListField(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPListFieldContainer oDataContainer = readValue(oDataString, SPListFieldContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }
        return null;
    }

    public static List<SPTaxonomyFieldValue> toSPTaxonomyFieldValueList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, new TypeReference<List<SPTaxonomyFieldValue>>(){});
        }
        return null;
    }

    public static SPTaxonomyFieldValue toSPTaxonomyFieldValue(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            return readValue(oDataString, new TypeReference<SPTaxonomyFieldValue>(){});
        }
        return null;
    }

    public static List<SPUser> toSPUserList(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPUserListContainer oDataContainer = readValue(oDataString, SPUserListContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData().getResults();
            }
        }

        return null;
    }

    /**
     * The single-user counterpart of toSPUserList: one user is read through SPUserContainer and
     * unwrapped with getData().
     */
    public static SPUser toSPSiteUser(String oDataString)
    {
        if (!StringUtils.isEmpty(oDataString))
        {
            SPUserContainer oDataContainer = readValue(oDataString, SPUserContainer.class);
            if (Objects.nonNull(oDataContainer))
            {
                return oDataContainer.getData();
            }
        }

        return null;
    }

    /**
     * Shared by the readers. A JsonProcessingException covers both malformed JSON and JSON that
     * does not fit valueType, and it is returned as null. Callers therefore cannot tell a parse
     * failure from a document that parses to null.
     */
    private static <T> T readValue(String content, Class <T> valueType)
    {
        try
        {
            return ApplicationContextProvider.getObjectMapper().readValue(content, valueType);
        }
        catch (JsonProcessingException e)
        {
            return null;
        }
    }

    /**
     * Same contract as the Class overload, for generic targets that need a TypeReference to keep
     * their type arguments.
     */
    private static <T> T readValue(String content, TypeReference <T> valueType)
    {
        try
        {
            return ApplicationContextProvider.getObjectMapper().readValue(content, valueType);
        }
        catch (JsonProcessingException e)
        {
            return null;
        }
    }

    public static SPFieldLookup toSPLookup(String value)
    {
        if (!StringUtils.isEmpty(value))
        {
            return readValue(value, SPFieldLookup.class);
        }
        return null;
    }

    /**
     * Reads a JSON array of lookups into an array; toSPLookupList reads the same shape into a
     * List.
     */
    public static SPFieldLookup[] toSPLookupArray(String value)
    {
        if (!StringUtils.isEmpty(value))
        {
            return readValue(value, SPFieldLookup[].class);
        }
        return null;
    }

    /**
     * Unlike the other readers, this one skips parsing only for null input. A null parse
     * result is replaced through the Collections::emptyList supplier.
     */
    public static List<String> toStringList(String value)
    {
        // For example, ["a","b"] gives a two-element list. The JSON literal null parses to null,
        // and an empty string makes Jackson report missing content, which readValue turns into
        // null. Both of those end as an empty list.
        List<String> strings = Objects.isNull(value) ? null : readValue(value, new TypeReference<List<String>>() {});
        return CommonUtils.valueOrDefault(strings, Collections::emptyList);
    }
}
