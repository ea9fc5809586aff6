/*
 * Builds OData query fragments for Microsoft Graph requests: equality filters, either as a string
 * or as "$filter" QueryOption objects, and a "($select=...)" section. Field values pass through
 * SharePointUtils.getEncodedListDisplayName before they are quoted.
 */
package com.company.office365.sharepoint.util;

import com.company.product.util.StringUtils;
import com.microsoft.graph.options.QueryOption;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class GraphUtils
{
    private static final String PARAMETER_NAME_FILTER = "$filter";

    private static final String OPERATOR_EQ_PATTERN = "%s eq '%s'";
    private static final String SELECT_SECTION_PATTERN = "($select=%s)";
    private static final String COMMA_DELIMITER = ",";

    private GraphUtils() {}

    /**
     * With passedEncoded true, the spaces around eq are written as %20 and the value also goes
     * through StringUtils.encode. Otherwise, for field Title and encoded value v, the result is
     * "Title eq 'v'". A null passedEncoded fails on unboxing.
     */
    public static String getEqFilterValue(String fieldName, String fieldValue, Boolean passedEncoded)
    {
        return
            passedEncoded ?
            fieldName +
            "%20eq%20" +
            "'" +
            StringUtils.encode(SharePointUtils.getEncodedListDisplayName(fieldValue), false) +
            "'"
                : String.format(OPERATOR_EQ_PATTERN, fieldName, SharePointUtils.getEncodedListDisplayName(fieldValue));
    }

    public static List<QueryOption> getEqQueryOptionList(Map<String, String> fieldConditions, Boolean passedEncoded)
    {
        // Null or empty conditions give null, not an empty list; each map entry becomes its own
        // $filter option, in the map's iteration order.
        return
            Objects.isNull(fieldConditions) || fieldConditions.isEmpty() ?
            null :
            fieldConditions
                .entrySet()
                .stream()
                .map(e -> new QueryOption(PARAMETER_NAME_FILTER, getEqFilterValue(e.getKey(), e.getValue(), passedEncoded)))
                .collect(Collectors.toList());
    }

    public static String getSelectSection(Set<String> fieldNames)
    {
        // For {Id, Title} the result is "($select=Id,Title)", ordered as the set iterates; an
        // empty set gives "($select=)".
        return String.format(SELECT_SECTION_PATTERN, String.join(COMMA_DELIMITER, fieldNames));
    }
}
