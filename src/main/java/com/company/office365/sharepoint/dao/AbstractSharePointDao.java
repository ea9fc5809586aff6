/*
 * Generic DAO base that hands its script path to the shared DAO superclass and takes on the
 * SharePoint DAO contract.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.AbstractDao;
import com.company.product.row.Row;

public class AbstractSharePointDao<T extends Row> extends AbstractDao<T> implements SharePointDao<T> {

    public AbstractSharePointDao(String scriptPath) {
        super(scriptPath);
    }

}
