/*
 * Marker interface over the SharePoint DAO contract, declaring no methods of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.product.row.Row;

public interface SharePointIdentifiableDao<T extends Row> extends SharePointDao<T> {
}
