/*
 * Reads and creates SharePoint list column definitions through the Graph list column gate obtained
 * from the session's gate factory. The first page is requested in a retry loop that waits ten
 * seconds between tries and rethrows errors classified as non-retryable at once. Column creation
 * skips choice and text columns and treats a name that already exists as a non-failure. Only items
 * with a non-empty id pass validation, and each one is wrapped in a SharePointColumnDefinition
 * DTO.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListColumnGate;
import com.company.office365.sharepoint.gate.SharePointListColumnGate2;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListColumnGateImpl
        extends AbstractSharePointListDataGate<ColumnDefinition, SharePointColumnDefinition>
        implements SharePointListColumnGate {


    // AbstractSharePointListDataGate


    @Override
    public void initSelectFieldSet() {
        // Uses the select field set defined as the default in the SharePointListColumnGate
        // interface.
        SharePointListColumnGate.super.initSelectFieldSet();
    }



    @Override
    protected IteratorGate<ColumnDefinition> getStartDataCollectionPage(
            boolean gettingSize, Map<String, String> fieldConditions, String siteId, String listId, String... dataIds) {
        // Builds the path sites/{siteId}/lists/{listId}/ followed by the column path, with the
        // select fields and a page size of ITEM_PORTION_SIZE.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, SharePointListColumnGate2.COLUMN_PATH))
                .setParam("$select", getSelectFields())
                .setParam("$top", ITEM_PORTION_SIZE)
        ;
        String expandFields = getExpandFields();
        // $expand is added only when expand fields exist, so an empty value is never sent.
        if (!StringUtils.isEmpty(expandFields)) criteria.setParam("$expand", expandFields);
        int attempts = 0;
        while (true) {
            try {
                IteratorGate<ColumnDefinition> iteratorGate = ((SharePointGateFactory) getSessionFactory().getGateFactory())
                        .getSharePointListColumnGate2().bind(criteria);
                // Fetching the first page here makes a request failure surface inside the try
                // block, where it can be retried.
                iteratorGate.next();
                return iteratorGate;
            }
            catch(CommonException ex) {
                if (isNonRetryableColumnsException(ex, criteria))
                    throw ex;

                // Post-increment: the first failure sees 0 and logs attempt 1, and the
                // twenty-first sees 20 and is rethrown, so there are at most 21 requests and 20
                // ten-second waits.
                if (attempts++ < 20) {
                    getSessionFactory().warn(
                            "Failed to get list columns. Attempt: {}, code: {}, URI: {}", attempts, ex.getCode(), criteria.getUri());
                    // The swallowed exception is marked as ignored, and the loop then sleeps and
                    // binds a fresh iterator with the same criteria.
                    CommonException.ignore(ex);
                }
                else
                    throw ex;
                ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(10));
            }

        }
    }
    
        /**
         * Returns true only for URIs containing both "/lists/" and "/columns" whose exception is
         * either the fatal Graph generalException case or matches one of the two texts below; a
         * null criteria or URI always counts as retryable.
         */
        private boolean isNonRetryableColumnsException(CommonException ex, GateCriteria criteria) {
        if (criteria == null) {
            return false;
        }

        String uri = criteria.getUri();
        if (uri == null) {
            return false;
        }

        if (!(uri.contains("/lists/") && uri.contains("/columns"))) {
            return false;
        }

        if (SharePointUtils.graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(ex)) {
            return true;
        }

        String text = String.valueOf(ex);
        if (text == null) {
            return false;
        }

        // The && binds tighter than ||, so the result is true for text containing both
        // "generalException" and, in any case, "while processing", or for text containing the
        // $skip paging message alone.
        return text.contains("generalException") && text.toLowerCase().contains("while processing")
                || text.contains("$skip is not supported on this API. Only URLs returned by the API can be used to page");
    }

    @Override
    public SharePointColumnDefinition createDto(ColumnDefinition columnDefinition) {
        return new SharePointColumnDefinition(columnDefinition);
    }

    /**
     * Returns the created column, or the input definition when creation was skipped. After any
     * caught failure it returns null, because the assignment from the create call never completed.
     * A nameAlreadyExists message returns without logging, and any other failure is logged as an
     * error.
     */
    @Override
    public ColumnDefinition createColumn(String siteId, String listId, ColumnDefinition columnDefinition) {
        ColumnDefinition savedColumnDefinition = null;
        try {
            if (isSaveColumn(columnDefinition)) {
                savedColumnDefinition = handleErrorIgnoringNameAlreadyExists(
                    () -> {
                        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, SharePointListColumnGate2.COLUMN_PATH))
                                .setBody(columnDefinition, BodyFormat.OBJECT);
                        return ((SharePointGateFactory) getSessionFactory().getGateFactory())
                                .getSharePointListColumnGate2().create(criteria);
                    }
                );
            }
            if (Objects.isNull(savedColumnDefinition))
                savedColumnDefinition = columnDefinition;
        } catch (Throwable t) {
            if( t.getMessage() != null && t.getMessage().contains("nameAlreadyExists") ) {
                // the column already exists
                return savedColumnDefinition;
            }
            getSessionFactory().error(String.format("It is impossible to create column definition for column with name \"%s\" and display name \"%s\"",
                                    columnDefinition.name, columnDefinition.displayName), t);
        }
        return savedColumnDefinition;
    }

    /**
     * Columns with a choice or text definition are not sent to the API; for them the input
     * definition is returned unchanged.
     */
    private boolean isSaveColumn(ColumnDefinition columnDefinition) {
        return Objects.isNull(columnDefinition.choice) && Objects.isNull(columnDefinition.text);
    }



    @Override
    protected boolean validateDataItem(ColumnDefinition data) {
        return StringUtils.notEmpty(data.id);
    }



}
