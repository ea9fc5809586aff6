/*
 * Entry point for the three SharePoint entry types listed in the annotation. It supplies one
 * handler per operation and builds the session factory each job uses. Most handlers are fetched as
 * beans through getBean, while the backup and copy handlers are created with new on every call.
 * createSessionFactory links the gate factory and the session factory to each other before
 * attaching a DAO factory.
 */
package com.company.office365.sharepoint.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.handler.CopyHandler;
import com.company.office365.sharepoint.handler.backup.BackupHandler;
import com.company.office365.sharepoint.handler.delete.SharePointDeleteBackupHandler;
import com.company.office365.sharepoint.handler.list.SharePointExtendedInfoHandler;
import com.company.office365.sharepoint.handler.list.SharePointListHandler;
import com.company.office365.sharepoint.handler.open.SharePointOpenHandler;
import com.company.office365.sharepoint.handler.recovery.SharePointRecoveryHandler;
import com.company.office365.sharepoint.handler.search.SharePointSearchHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * A starting point for making the desired operations on the "SharePoint" application
 */
@EntryService({
        // One class serves group, personal and non-personal SharePoint entries alike.
        JavaProtocolExtender.EntryType.SHARE_POINT_GROUP,
        JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL,
        JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL
})
public class EntrySharePoint extends AbstractEntry<SharePointSessionFactory<?, ?>> {

    protected Handler<?, SharePointSessionFactory<?, ?>> getDeleteBackupHandler() {
        // The raw Handler cast gets past the mismatch between the bean's generic type and the
        // declared wildcard return type. The same cast repeats in the other bean-backed getters.
        return (Handler) getBean(SharePointDeleteBackupHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getBackupHandler() {
        // Built with new rather than fetched as a bean, so each call returns a separate handler
        // created outside the bean container.
        return new BackupHandler();
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getOpenHandler() {
        return (Handler) getBean(SharePointOpenHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getListHandler() {
        return (Handler) getBean(SharePointListHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getDetailedInfoHandler() {
        return (Handler) getBean(SharePointExtendedInfoHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getRecoveryHandler() {
        return (Handler) getBean(SharePointRecoveryHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getSearchHandler() {
        return (Handler) getBean(SharePointSearchHandler.class);
    }

    protected Handler<?, SharePointSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    @Override
    public SharePointSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> dispatcher) {
        // The gate factory receives the session factory before the session factory receives the
        // gate, which forms a two-way link. The DAO factory is attached last.
        SharePointSessionFactory<SharePointDaoFactory, SharePointGateFactory> sessionFactory = new SharePointSessionFactory<>(request, dispatcher);
        SharePointGateFactory gateFactory = getBean(SharePointGateFactory.class);
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setDaoFactory(getBean(SharePointDaoFactory.class));
        return sessionFactory;
    }
}
