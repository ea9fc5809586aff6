/*
 * Backs up list-dependent rows for one SharePoint list, reading items through the list data gate.
 * Every converted row is stamped with the site and list ids given to init. Those ids are held in
 * thread-local fields, so they are visible only on the thread that called init.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.ListDependentRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;

public abstract class
AbstractSharePointListDataBackupHandler<D, T, R extends ListDependentRow>
        extends AbstractSharePointIncrementalListBackupHandler<T, R> {

    private final ThreadLocal<String> siteId;
    private final ThreadLocal<String> listId;

    {
        siteId = new ThreadLocal<>();
        listId = new ThreadLocal<>();
    }

    protected abstract SharePointDataGate<D, T> getSharePointListDataGate();

    @Override
    protected ItemGate<T> getItemGate() {
        return getSharePointListDataGate();
    }

    @Override
    protected void setMasterExternalIds(R row) {
        super.setMasterExternalIds(row);

        row.setExternalSiteId(siteId.get());
        row.setExternalListId(listId.get());
    }

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler,
                     SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String siteId, String listId) {
        // The site and list ids are also passed on as the data ids of the inherited init.
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId, listId);
        this.siteId.set(siteId);
        this.listId.set(listId);
    }

}
