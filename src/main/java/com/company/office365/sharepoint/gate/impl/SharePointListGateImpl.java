/*
 * Reads, creates and filters SharePoint site lists through the Graph v1 API, turning each list
 * into a SharePointList item for backup. Every Graph call goes through the session factory's gate
 * factory, cast to SharePointGateFactory, to reach the second-level list gate. Paged collection
 * starts in getStartDataCollectionPage, and filterData then drops lists that are system-created,
 * carry a system facet, have a configured ignorable name, or are the MicroFeed list. The
 * ignorable-name and system-user filters only take effect after postConstruct has loaded them from
 * the property holder.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.util.GraphUtils;
import com.company.office365.util.Office365Util;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.List;
import com.microsoft.graph.options.QueryOption;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>Implementation acquiring the list of lists of SharePoint site data.</p>
 *
 * @see SharePointListGate.
 */
@Component
@Scope("prototype")
public class SharePointListGateImpl extends AbstractSharePointSiteDataGate<List, SharePointList>
        implements SharePointListGate {

    /**
     * Hands the static cache to the base class, so every prototype-scoped instance reads and
     * writes the same cache.
     */
    public SharePointListGateImpl() {
        setDataCache(listCache);
    }

    /**
     * Static, so cached pages outlive any single gate instance and are shared across all of them.
     */
    private static final Map<java.util.List<String>, java.util.List<java.util.List<SharePointList>>> listCache = new ConcurrentHashMap<>();


    /**
     * Stays null until postConstruct runs, and while it is null no list is skipped by name.
     */
    private String[] ignorableListNames;


    /**
     * Stays null until postConstruct runs, and while it is null no list counts as created by a
     * system user.
     */
    private String[] systemUserNames;


    @Override
    public void initSelectFieldSet() {
        SharePointListGate.super.initSelectFieldSet();
    }


    @Override
    public List getList(String siteId, String listId) {
        return handleErrorIgnoringItemNotFound(() -> {
            // The path is built as sites/{siteId}/lists/{listId}, using the same expand and select
            // fields as paged collection.
            final GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId))
                    .setParam("$expand", getExpandFields())
                    .setParam("$select", getSelectFields());
            return ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListGate2().get(criteria);
        });
    }


    @Override
    public List createList(String siteId, List list) {
        // The name is left unset; the service derives it from the display name.
        String listDisplayName;
        list.name = null;
        listDisplayName = list.displayName;
        getSessionFactory().info("Start of creation of list with display name \"{}\"...", listDisplayName);
        // Creation is wrapped in handleError, while getList uses the variant that ignores
        // item-not-found errors.
        final List createdList = handleError(() -> {
            final GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists"))
                    .setBody(list, BodyFormat.OBJECT);
            return ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListGate2().create(criteria);
        });
        getSessionFactory().info("List with display name \"{}\" has been created", listDisplayName);
        // Reads the new list back by id, so the caller gets the same expanded and selected fields
        // as other reads instead of the raw create response.
        return getList(siteId, createdList.id);
    }


    @Override
    public List createDocumentLibraryList(String siteId, String name, String displayName, String description) {
        return createList(siteId, name, displayName, description, sharePointPropertyHolder.getDefaultDocumentLibraryListTemplate());
    }


    @Override
    protected IteratorGate<List> getStartDataCollectionPage(Map<String, String> fieldConditions, String siteId, String... dataId) {
        final GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists"))
                .setParam("$expand", getExpandFields())
                .setParam("$select", getSelectFields())
                .setParam("$top", ITEM_PORTION_SIZE);
        java.util.List<QueryOption> queryOptions;
        // A null result from the filter builder becomes an empty list, so the isEmpty check and
        // the loop below need no null guard.
        queryOptions = CommonUtils.valueOrDefault(GraphUtils.getEqQueryOptionList(fieldConditions, true), Collections.emptyList());
        if (!queryOptions.isEmpty()) {
            // URL encoding is skipped only when equality filters are present; unfiltered requests
            // keep the default encoding.
            criteria.setSkipUrlEncode(true);
        }
        for (QueryOption queryOption : queryOptions) {
            criteria.setParam(queryOption.getName(), queryOption.getValue());
        }
        IteratorGate<List> iteratorGate = ((SharePointGateFactory) getSessionFactory().getGateFactory()).getSharePointListGate2().bind(criteria);
        // Advances the iterator once before returning it, because this method must hand back the
        // start page.
        iteratorGate.next();
        return iteratorGate;
    }


    @Override
    public boolean filterData(List list) {
        return isBackupableList(list);
    }


    private boolean isBackupableList(List list) {
        // All five conditions must hold: a creating user with no id, a display name that matches a
        // configured system user, and no drive. The same list with a drive is kept.
        final boolean isCreatedBySystemUser = Objects.nonNull(list.createdBy)
                && Objects.nonNull(list.createdBy.user)
                && Objects.isNull(list.createdBy.user.id)
                && isCreatedByEqualsToSystemUserName(list.createdBy.user.displayName)
                && Objects.isNull(list.drive);

        // Any non-null system facet counts, whatever its contents.
        final boolean isSystemOrHiddenList =
                Objects.nonNull(list.system);

        // A list is kept only when none of the four exclusion checks fires.
        return !isCreatedBySystemUser
                && !isSystemOrHiddenList
                && !isListIgnorableByName(list)
                && !isMicroFeedList(list);
    }


    private boolean isCreatedByEqualsToSystemUserName(String createdByUserDisplayName) {
        // Matching ignores case, and a null display name matches nothing because
        // equalsIgnoreCase(null) returns false.
        return (systemUserNames != null)
                && (systemUserNames.length > 0)
                && Arrays.stream(systemUserNames).anyMatch(name -> name.equalsIgnoreCase(createdByUserDisplayName));
    }


    private boolean isListIgnorableByName(List list) {
        // Unlike user names, list names must match exactly, including case.
        return Objects.nonNull(ignorableListNames) && Arrays.stream(ignorableListNames).anyMatch(l -> l.equals(list.name));
    }


    private boolean isMicroFeedList(List list) {
        // Both the internal name and the display name must match, so a list named PublishedFeed
        // with any other display name is kept.
        return list.name.equals("PublishedFeed") && list.displayName.equals("MicroFeed");
    }


    @Override
    public SharePointList createDto(List list) {
        return new SharePointList(list);
    }


    @Override
    @PostConstruct
    void postConstruct() {
        // The base initialisation runs first, because sharePointPropertyHolder is read right after
        // it.
        super.postConstruct();
        ignorableListNames = sharePointPropertyHolder.getIgnorableListNames();
        systemUserNames = sharePointPropertyHolder.getSystemUserNames();
    }


    @Override
    protected boolean validateDataItem(List data) {
        // Items with a null or empty id are rejected.
        return StringUtils.notEmpty(data.id);
    }


}
