/*
 * Pages through the items of a SharePoint list via the Graph sites/{siteId}/lists/{listId}/items
 * endpoint and turns each item into a SharePointListItem. A size request fetches pages with only
 * the configured $select and $expand fields. A data request splits the column definitions into
 * groups of at most ten and issues one paged request per group. It then copies each other group's
 * fields into the items of the first response. getStartDataCollectionPage must run first on a
 * thread: it stores the group responses, their column sets and the size flag in ThreadLocals,
 * which getNextDataPartList advances in step and removeThreadLocalData clears.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointDocumentLibraryChecker;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListItem;
import com.nakivo.nbr.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemGateImpl
    extends AbstractSharePointListDataGate<ListItem, SharePointListItem>
    implements SharePointListItemGate
{

  /**
   * One bound response per column group, in request order; the first supplies the items that are
   * returned and the others only feed fields into them.
   */
  private final ThreadLocal<List<IteratorGate<ListItem>>> listItemCollectionResponses = new ThreadLocal<>();
  /**
   * Column names per group, index-aligned with listItemCollectionResponses; the list stays empty
   * when the single fallback request is used instead of groups.
   */
  private final ThreadLocal<List<Set<String>>> listItemRequestColumnBatches = new ThreadLocal<>();
  /**
   * Set by getStartDataCollectionPage and unboxed by getNextDataPartList, so the start page must
   * be requested first on the same thread.
   */
  private final ThreadLocal<Boolean> gettingSize = new ThreadLocal<>();
  /**
   * Columns requested in data mode; setColumnDefinitions must be called on the requesting thread
   * before the start page is built.
   */
  private final ThreadLocal<List<SharePointColumnDefinition>> columnDefinitions = new ThreadLocal<>();

  @Override
  public void setColumnDefinitions(List<SharePointColumnDefinition> columnDefinitions) {
    this.columnDefinitions.set(columnDefinitions);
  }

  @Override
  public void setUpSelectAndExpandFields(boolean documentLibrary) {
    // Document libraries get driveItem in both $select and $expand; other lists have it removed
    // from both sets.
    if (documentLibrary) {
      setUpDocumentLibraryFields();
    } else {
      setUpNonDocumentLibraryFields();
    }
    // Runs after either branch, so it sees the field sets in their final state.
    storeFieldSetsCopies();
  }

  private void setUpDocumentLibraryFields() {
    addFieldToSelectFieldSet("driveItem");
    addFieldToExpandFieldSet("driveItem");
  }

  private void setUpNonDocumentLibraryFields() {
    getSelectFieldSet().removeIf(f -> f.equals("driveItem"));
    getExpandFieldSet().removeIf(f -> f.equals("driveItem"));
  }

  @Override
  protected IteratorGate<ListItem> getStartDataCollectionPage(final boolean gettingSize,
      final Map<String, String> fieldConditions, final String siteId, final String listId,
      final String... dataIds) {
    // driveItem is dropped up front for lists already known not to be document libraries, instead
    // of waiting for the failure handled in processGettingStartDataCollectionPageError.
    if (SharePointDocumentLibraryChecker.isKnownAsNotDocumentLibraryList(listId)) {
      removeDriveItemFieldFromFieldLists();
    }
    // Clears column groups left from an earlier run on this thread; a size request leaves none
    // behind.
    this.listItemRequestColumnBatches.remove();
    this.gettingSize.set(gettingSize);
    IteratorGate<ListItem> listItemCollectionPage;
    if (gettingSize) {
      final GateCriteria criteria =
              Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, "items"))
                      .setParam("$select", getSelectFields())
                      .setParam("$expand", getExpandFields())
                      .setParam("$top", ITEM_PORTION_SIZE);
      listItemCollectionPage = ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListItemGate2().bind(criteria);
      // next() fetches the first page before the gate is returned; every bound request below does
      // the same.
      listItemCollectionPage.next();
    } else {
      IteratorGate<ListItem> collectionResponse = null;
      // Copied into a mutable list because the loop below consumes it group by group.
      final List<String> columns =
              new ArrayList<>(SharePointUtils.getSharePointColumnDefinitionNames(this.columnDefinitions.get()));
      final List<IteratorGate<ListItem>> listItemCollectionResponses = new ArrayList<>();
      final List<Set<String>> columnBatches = new ArrayList<>();
      // Columns are requested in batches of at most 10; the batches are merged into the first response
      while (!columns.isEmpty()) {
        final GateCriteria request =
                Office365Util.createCriteriaV1(String.join("/",
                "sites", siteId, "lists", listId, "items"))
                .setParam("$top", ITEM_PORTION_SIZE);
        // Takes up to ten names; for example, 23 columns give groups of 10, 10 and 3, which makes
        // three requests. removeAll then drops every occurrence of those names, so a duplicated
        // name lands in only one group.
        final Set<String> columnNames = new HashSet<>(columns.subList(0, Math.min(columns.size(), 10)));
        columns.removeAll(columnNames);
        final String fieldsSelectSection = SharePointUtils.getFieldsSelectSection(columnNames);
        if (StringUtils.notEmpty(fieldsSelectSection)) {
          request.setParam("$expand", fieldsSelectSection);
        }
        IteratorGate<ListItem> batchResponse = ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListItemGate2().bind(request);
        batchResponse.next();
        columnBatches.add(new HashSet<>(columnNames));
        // The first group's response becomes the primary page; later groups' items are matched to
        // it by id and only add fields it lacks.
        if (Objects.isNull(collectionResponse)) {
          collectionResponse = batchResponse;
        } else {
          for (ListItem item : collectionResponse.getValue()) {
            mergeFieldsFromBatchItem(item, batchResponse, siteId, listId, columnNames);
          }
        }
        listItemCollectionResponses.add(batchResponse);
      }
      this.listItemRequestColumnBatches.set(columnBatches);

      // With no column definitions no group ran, so one request is made with all column names;
      // $expand is set only when the select section is not empty.
      if (Objects.isNull(collectionResponse)) {
        final GateCriteria listItemCollectionRequest =
                Office365Util.createCriteriaV1(
                String.join("/", "sites",
                            siteId, "lists", listId, "items"));
        final String fieldsSelectSection = SharePointUtils.getFieldsSelectSection(
                SharePointUtils.getSharePointColumnDefinitionNames(this.columnDefinitions.get()));
        if (StringUtils.notEmpty(fieldsSelectSection)) {
          listItemCollectionRequest.setParam("$expand", fieldsSelectSection);
        }
        listItemCollectionRequest.setParam("$top", ITEM_PORTION_SIZE);
        collectionResponse = ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListItemGate2().bind(listItemCollectionRequest);
        collectionResponse.next();
        listItemCollectionResponses.add(collectionResponse);
      }
      this.listItemCollectionResponses.set(listItemCollectionResponses);
      listItemCollectionPage = collectionResponse;
    }
    return listItemCollectionPage;
  }



  @Override
  public List<ListItem> getNextDataPartList()
  {
    List<ListItem> nextDataPartList = null;
    // Size mode pages only through the base class's gate.
    if (gettingSize.get()) {
      nextDataPartList = super.getNextDataPartList();
    } else {
      IteratorGate<ListItem> collectionResponse = null;
      final List<IteratorGate<ListItem>> listItemCollectionResponses = new ArrayList<>();
      final List<IteratorGate<ListItem>> previousResponses = this.listItemCollectionResponses.get();
      final List<Set<String>> columnBatches = this.listItemRequestColumnBatches.get();
      final List<Set<String>> remainingColumnBatches = new ArrayList<>();
      // Each stored response is advanced one page; exhausted ones are dropped together with their
      // column set, which keeps both lists index-aligned for the next call.
      for (int i = 0; i < previousResponses.size(); i++) {
        IteratorGate<ListItem> listItemCollectionResponse = previousResponses.get(i);
        if (!listItemCollectionResponse.hasNext()) {
          continue;
        }
        listItemCollectionResponse.next();
        final Set<String> batchColumnNames =
                (Objects.nonNull(columnBatches) && i < columnBatches.size()) ? columnBatches.get(i) : null;
        // The first response that still has pages becomes the primary one, and its items are what
        // this call returns.
        if (Objects.isNull(collectionResponse)) {
          collectionResponse = listItemCollectionResponse;
        } else {
          for (ListItem item : collectionResponse.getValue()) {
            mergeFieldsFromBatchItem(item, listItemCollectionResponse, getSiteId(), getListId(), batchColumnNames);
          }
        }
        listItemCollectionResponses.add(listItemCollectionResponse);
        remainingColumnBatches.add(batchColumnNames);
        nextDataPartList = collectionResponse.getValue();
      }
      this.listItemCollectionResponses.set(listItemCollectionResponses);
      this.listItemRequestColumnBatches.set(remainingColumnBatches);
    }
    // Null when no response had another page, which ends the paging.
    return nextDataPartList;
  }

  /**
   * Copies fields from the item with the same id on batchResponse's current page. If the item is
   * not on that page, it is fetched on its own, limited to the group's columns when they are
   * known. If that also returns nothing, a log warning and an error390 notification record the
   * skip. The method returns without throwing, and the item keeps only the fields it already has.
   */
  private void mergeFieldsFromBatchItem(final ListItem primaryItem, final IteratorGate<ListItem> batchResponse,
                                        final String siteId, final String listId, final Set<String> batchColumnNames) {
    final var primaryFields = primaryItem.fields.additionalDataManager();
    ListItem matchingItem = batchResponse.getValue()
            .stream()
            .filter(n -> Objects.equals(primaryItem.id, n.id))
            .findFirst()
            .orElse(null);
    if (Objects.isNull(matchingItem)) {
      matchingItem = Objects.nonNull(batchColumnNames)
              ? getListItem(siteId, listId, primaryItem.id, batchColumnNames)
              : getListItem(siteId, listId, primaryItem.id);
      if (Objects.isNull(matchingItem)) {
        final String location = String.join("/", "sites", siteId, "lists", listId);
        final String skipReason =
                String.format(
                        "SharePoint list item field batch skipped: item id \"%s\" not in paged response and not returned by single-item request; backup continues with partial fields for this column batch.",
                        primaryItem.id);
        getSessionFactory()
                .warn(
                        "Skipping merge of list item fields for site id \"{}\", list id \"{}\", item id \"{}\": not present in paged batch and not returned by single-item request (backup continues with partial fields for this batch).",
                        new Object[]{siteId, listId, primaryItem.id});
        getSessionFactory()
                .addWarning(
                        NotificationService.ID.error390,
                        new ExtendedInfo()
                                .setLocation(location)
                                .setInternalId(primaryItem.id)
                                .setDateTime(DateTime.now())
                                .setSourceObject("SharePoint list item")
                                .setSystemErrorCode(
                        NotificationService.ID.error390.name())
                                .setErrorDescription(skipReason));
        return;
      }
    }
    // Only keys the primary item lacks are added, so on a clash the value already present is kept.
    for (var entry : matchingItem.fields.additionalDataManager()
            .entrySet()) {
      if (!primaryFields.containsKey(entry.getKey())) {
        primaryFields.put(entry.getKey(), entry.getValue());
      }
    }
  }

  private void removeDriveItemFieldFromFieldLists()
  {
    setUpNonDocumentLibraryFields();
  }

  @Override
  public SharePointListItem createDto(ListItem listItem)
  {
    return new SharePointListItem(listItem);
  }

  @Override
  protected AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction processGettingStartDataCollectionPageError(final Throwable throwable,
      final String... dataIds)
  {
    AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction result =
        AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION;
    // The throwable is checked against the second data id. If it shows the list is not a document
    // library, driveItem is removed and REPEAT makes the caller retry the start page. Otherwise
    // THROW_EXCEPTION rethrows the error.
    if (SharePointDocumentLibraryChecker.isNotDocumentLibraryListThrowable(throwable, dataIds[1])) {
      removeDriveItemFieldFromFieldLists();
      result = AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction.REPEAT;
    }
    return result;
  }

  @Override
  public Map<String, SharePointListItemFieldDescriptor> getListItemFields(final String siteId, final String listId,
      final String listItemId, final List<SPListField> fieldSet)
  {
    // Reads the single item through handleError and extracts its fields with SharePointUtils.
    return SharePointUtils.getListItemFields(handleError(() -> SharePointUtils.getListItem(siteId, listId, listItemId)));
  }

  @Override
  protected IteratorGate<ListItem> getStartDataCollectionPage(boolean gettingSize,
      Map<String, String> fieldConditions, String... dataIds) {
    return super.getStartDataCollectionPage(gettingSize, fieldConditions, dataIds);
  }

  @Override
  public void removeThreadLocalData() {
    // The base class is cleared first, then this class's four per-thread values, so a reused
    // thread starts with no stale paging state.
    super.removeThreadLocalData();
    listItemCollectionResponses.remove();
    listItemRequestColumnBatches.remove();
    gettingSize.remove();
    columnDefinitions.remove();
  }

  @Override
  protected boolean validateDataItem(final ListItem data) {
    // Items without an id are rejected; the merge and the single-item lookup both key on it.
    return StringUtils.notEmpty(data.id);
  }
}
