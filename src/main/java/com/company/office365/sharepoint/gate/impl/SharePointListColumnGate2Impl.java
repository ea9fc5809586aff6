/*
 * Gate over Graph ColumnDefinition items, bound to a SharePoint session factory. It keeps the base
 * gate behaviour but never rewrites a URL with a skip parameter: an error is turned into an
 * exception, and otherwise the URL is returned as it is.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListColumnGate2;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.microsoft.graph.models.extensions.ColumnDefinition;

public class SharePointListColumnGate2Impl extends AbstractOffice365Gate<ColumnDefinition> implements SharePointListColumnGate2 {

    public SharePointListColumnGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }



    /**
     * A non-null error becomes a CommonException carrying the URL, error code and message. With a
     * null error a warning is logged and the same URL is returned, so no skip-based paging takes
     * place for list columns.
     */
    @Override
    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        if (error != null)
            throw CommonException.newBuilder().setCode(ExceptionCode.DEFAULT)
                              .setMessage("Url: \"%s\", code: \"%s\", message: \"%s\"", url, error.getCode(), error.getMessage())
                              .build();
        else {
            getSessionFactory().warn("Update of \"skip\" parameter is not applied for get list columns via ms graph API");
            return url;
        }
    }



}
