/*
 * Sets external list and site identifiers on any implementing row type.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.Row;

public interface ListDependentRow extends Row
{
    void setExternalListId(String externalListId);

    void setExternalSiteId(String externalSiteId);
}
