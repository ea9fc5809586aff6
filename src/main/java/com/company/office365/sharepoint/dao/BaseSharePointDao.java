/*
 * Marker interface that ties SharePoint row DAOs to the core DAO contract and adds no methods.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.product.row.Row;

public interface BaseSharePointDao<T extends Row> extends Dao<T> {
}
