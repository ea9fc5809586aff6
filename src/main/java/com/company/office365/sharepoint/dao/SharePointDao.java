/*
 * Combines the base SharePoint DAO contract with incremental-backup DAO operations and adds
 * nothing of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.product.row.Row;

public interface SharePointDao<T extends Row> extends BaseSharePointDao<T>, IncrementalBackupDao<T> {
}
