/*
 * Reads and changes SharePoint list views over HTTP through the inherited get and post methods,
 * keyed by site web URL and list display name. A list's view descriptor is fetched once, parsed
 * and kept in an instance cache. getDefaultVisibleFieldNames then reads the view fields URI taken
 * from that descriptor and parses the visible field names. addViewField posts an
 * addViewField('name') call to the same URI. Read and parse failures are logged rather than thrown
 * and show up as null or as an unavailable descriptor; clearDataCache empties the cache.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.gate.SharePointListViewGate;
import com.company.office365.sharepoint.gate.data.ListViewDescriptor;
import com.company.office365.sharepoint.util.SharePointApiListViewInfoParser;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListViewGateImpl
  extends BaseSharePointApiAuthorizationTokenHolderGate
  implements SharePointListViewGate, CacheableGate
{

  /**
   * Format arguments for all six messages are the site web URL, the list display name and, where
   * present, the raw response text.
   */
  private static final String MSG_LIST_VIEW_DESCRIPTOR_INFO =
    "List view descriptor (site WEB URL = \"%s\", list display name = \"%s\"):\n%s";
  private static final String MSG_THERE_ARE_PROBLEMS_WITH_LIST_VIEW_DESCRIPTOR_PARSING =
    "There are the problems with parsing list view descriptor (site WEB URL = \"%s\", list display name = \"%s\"):\n%s";
  private static final String MSG_IS_IT_IMPOSSIBLE_TO_GET_LIST_VIEW_DESCRIPTOR =
    "It is impossible to get list view descriptor (site WEB URL = \"%s\", list display name = \"%s\")";

  private static final String MSG_LIST_VIEW_FIELDS_INFO =
    "List view fields info (site WEB URL = \"%s\", list display name = \"%s\"):\n%s";
  private static final String MSG_THERE_ARE_PROBLEMS_WITH_LIST_VIEW_FIELDS_PARSING =
    "There are the problems with parsing list view fields data (site WEB URL = \"%s\", list display name = \"%s\"):\n%s";
  private static final String MSG_IS_IT_IMPOSSIBLE_TO_GET_LIST_VIEW_FIELDS =
    "It is impossible to get list view fields (site WEB URL = \"%s\", list display name = \"%s\")";

  /**
   * Appended to the view fields URI, with the already URL-encoded field name in place of %s.
   */
  private static final String URL_PATTERN_ADD_VIEW_FIELD_FRAGMENT = "addViewField('%s')";

  /**
   * Cache key; equals and hashCode compare both parts and allow nulls, so the same pair always
   * maps to the same entry.
   */
  private static class ListViewDescriptorKey
  {
    private final String siteWebUrl;
    private final String listDisplayName;

    public ListViewDescriptorKey(String siteWebUrl, String listDisplayName)
    {
      this.siteWebUrl = siteWebUrl;
      this.listDisplayName = listDisplayName;
    }

    public String getSiteWebUrl()
    {
      return siteWebUrl;
    }

    public String getListDisplayName()
    {
      return listDisplayName;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      ListViewDescriptorKey that = (ListViewDescriptorKey) o;
      return Objects.equals(siteWebUrl, that.siteWebUrl)
        && Objects.equals(listDisplayName, that.listDisplayName);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(siteWebUrl, listDisplayName);
    }

    @Override
    public String toString()
    {
      return "ListViewDescriptorKey{"
        + "siteWebUrl='"
        + siteWebUrl
        + '\''
        + ", listDisplayName='"
        + listDisplayName
        + '\''
        + '}';
    }
  }

  /**
   * A plain HashMap without synchronization; it also keeps descriptors from failed reads, see
   * readListViewDescriptor.
   */
  private final Map<ListViewDescriptorKey, ListViewDescriptor> listViewDescriptorCache = new HashMap<>();

  public void clearDataCache()
  {
    this.listViewDescriptorCache.clear();
  }

  @Override
  public Set<String> getDefaultVisibleFieldNames(final String siteWebUrl, final String listDisplayName)
  {
    Set<String> defaultVisibleFieldNames = null;
    final ListViewDescriptor listViewDescriptor = getListViewDescriptor(siteWebUrl, listDisplayName);
    if (Objects.nonNull(listViewDescriptor)) {
      try {
        // Second request: the view fields document at the location the descriptor supplies.
        final String viewFieldsInfo = this.get(listViewDescriptor.getViewFieldsUri());
        getSessionFactory()
          .debug(String.format(MSG_LIST_VIEW_FIELDS_INFO, siteWebUrl, listDisplayName, viewFieldsInfo));
        defaultVisibleFieldNames = SharePointApiListViewInfoParser.getDefaultVisibleFieldNames(viewFieldsInfo);
        // A null from the parser is only logged; the caller gets null, as it does after an
        // exception below.
        if (Objects.isNull(defaultVisibleFieldNames)) {
          getSessionFactory()
            .warn(String.format(MSG_THERE_ARE_PROBLEMS_WITH_LIST_VIEW_FIELDS_PARSING,
                                siteWebUrl,
                                listDisplayName,
                                viewFieldsInfo));
        }
      }
      catch (Exception e) {
        getSessionFactory()
          .error(String.format(MSG_IS_IT_IMPOSSIBLE_TO_GET_LIST_VIEW_FIELDS, siteWebUrl, listDisplayName), e);
      }
    }
    // Null when there is no descriptor, the request fails or parsing fails.
    return defaultVisibleFieldNames;
  }

  private ListViewDescriptor getListViewDescriptor(String siteWebUrl, String listDisplayName)
  {
    // A cached null counts as a miss, so a descriptor the parser could not build is read again
    // next time. A non-null one, even an unavailable one, is reused until clearDataCache.
    ListViewDescriptor listViewDescriptor = getFromCache(siteWebUrl, listDisplayName);
    if (Objects.isNull(listViewDescriptor)) {
      listViewDescriptor = readListViewDescriptor(siteWebUrl, listDisplayName);
      putToCache(siteWebUrl, listDisplayName, listViewDescriptor);
    }
    return listViewDescriptor;
  }

  private ListViewDescriptor getFromCache(String siteWebUrl, String listDisplayName)
  {
    return this.listViewDescriptorCache.get(new ListViewDescriptorKey(siteWebUrl, listDisplayName));
  }

  private ListViewDescriptor readListViewDescriptor(String siteWebUrl, String listDisplayName)
  {
    // Starts as an empty descriptor, so an exception returns and caches this object instead of
    // null.
    ListViewDescriptor listViewDescriptor = new ListViewDescriptor();
    try {
      final String listViewDescriptorInfo = this.get(SharePointUtils.getListViewUrl(siteWebUrl, listDisplayName));
      getSessionFactory()
        .debug(String.format(MSG_LIST_VIEW_DESCRIPTOR_INFO, siteWebUrl, listDisplayName, listViewDescriptorInfo));
      listViewDescriptor = SharePointApiListViewInfoParser.getListViewDescriptor(listViewDescriptorInfo);
      // A null or unavailable result is logged with the raw text but is still returned and cached.
      if (Objects.isNull(listViewDescriptor) || !listViewDescriptor.isAvailable()) {
        getSessionFactory()
          .warn(String.format(MSG_THERE_ARE_PROBLEMS_WITH_LIST_VIEW_DESCRIPTOR_PARSING,
                              siteWebUrl,
                              listDisplayName,
                              listViewDescriptorInfo));
      }
    } catch (Exception e) {
      getSessionFactory()
        .error(String.format(MSG_IS_IT_IMPOSSIBLE_TO_GET_LIST_VIEW_DESCRIPTOR, siteWebUrl, listDisplayName), e);
    }
    return listViewDescriptor;
  }

  private void putToCache(String siteWebUrl, String listDisplayName, ListViewDescriptor listViewDescriptor)
  {
    this.listViewDescriptorCache.put(new ListViewDescriptorKey(siteWebUrl, listDisplayName), listViewDescriptor);
  }

  @Override
  public void addViewField(final String siteWebUrl, final String listDisplayName, final String fieldName)
  {
    // The display name has its single quotes doubled and is URL-encoded before lookup, for example
    // Owner's list becomes Owner''s list before encoding. The cache entry used here is therefore
    // keyed by that encoded form, apart from the plain name used by getDefaultVisibleFieldNames.
    final ListViewDescriptor listViewDescriptor =
      getListViewDescriptor(siteWebUrl, SharePointUtils.encodeNameInUrl(listDisplayName.replace("'", "''")));
    // Nothing is posted when the descriptor is missing or marked unavailable.
    if (Objects.nonNull(listViewDescriptor) && listViewDescriptor.isAvailable()) {
      try {
        this.postJsonMaskedByRuntimeException(siteWebUrl, getAddViewFieldRequestUrl(listViewDescriptor, fieldName));
      } catch (final Throwable t) {
        // Retry with the corrected field name when the column is reported as missing
        if (SharePointUtils.isColumnDoesNotExistException(t)) {
          // The retry happens once; if it fails too, its exception propagates, and any other first
          // failure is rethrown unchanged.
          this.postJsonMaskedByRuntimeException(siteWebUrl,
                                                getAddViewFieldRequestUrl(listViewDescriptor,
                                                                          getCorrectedFieldName(fieldName)));
        } else {
          throw t;
        }
      }
    }
  }

  /**
   * Builds the request URL that adds a field to the list view.
   *
   * @param listViewDescriptor list view descriptor
   * @param fieldName          field name
   * @return add view field request URL
   */
  private String getAddViewFieldRequestUrl(final ListViewDescriptor listViewDescriptor,
                                           final String fieldName)
  {
    // Joins the view fields URI and the encoded addViewField('...') fragment as path parts.
    return StringUtils.joinPath(Arrays.asList
      (
        listViewDescriptor.getViewFieldsUri(),
        String.format(URL_PATTERN_ADD_VIEW_FIELD_FRAGMENT, SharePointUtils.encodeNameInUrl(fieldName))
      ));
  }

  /**
   * Each of these helpers delegates to the next, ending in StringUtils.getDataWithoutFinalDigits,
   * whose result is the name used for the retry.
   */
  private String getCorrectedFieldName(final String fieldName)
  {
    return getFieldNameWithoutSoCalledInvalidCharacters(fieldName);
  }

  private String getFieldNameWithoutSoCalledInvalidCharacters(final String fieldName)
  {
    return getFieldNameWithoutFinalSoCalledInvalidCharacters(fieldName);
  }

  private String getFieldNameWithoutFinalSoCalledInvalidCharacters(final String fieldName)
  {
    return getFieldNameWithoutFinalDigits(fieldName);
  }

  private String getFieldNameWithoutFinalDigits(final String fieldName)
  {
    return StringUtils.getDataWithoutFinalDigits(fieldName);
  }

}
