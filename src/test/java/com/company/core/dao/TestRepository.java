/*
 * Builds a repository session for tests and the rows that go into it. open makes sure a live
 * Spring context exists, starting one from Settings only when ApplicationContextProvider holds
 * none or an inactive one. It then wraps the given folder in a SessionFactory that carries
 * SharePoint DAOs and no gate factory. savePoint and item both need that session to generate row
 * ids. savePoint stores a point through the point DAO, while item only builds a list item row and
 * leaves saving it to the caller.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * A repository in a temporary folder, with the SharePoint DAOs and the core settings.
 */
final class TestRepository {

    // Registered by hand, not a @Configuration, so the program's component scan leaves it out.
    @PropertySource("classpath:com/company/core/core.properties")
    @Import(ApplicationContextProvider.class)
    static class Settings {
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestRepository() {
    }

    /**
     * Synchronized on the class, so two callers can't both find no active context and each start
     * one.
     */
    static synchronized SessionFactory<SharePointDaoFactory, GateFactory> open(Path folder) {
        // A null context fails the instanceof test, so it also leads to a new context, just as an
        // inactive one does.
        if (!(ApplicationContextProvider.getContext() instanceof ConfigurableApplicationContext)
                || !((ConfigurableApplicationContext) ApplicationContextProvider.getContext()).isActive()) {
            // Nothing here keeps the new context; the check above reads contexts back through
            // ApplicationContextProvider, which Settings imports.
            new AnnotationConfigApplicationContext(Settings.class);
        }
        // The request carries only the folder as the repository path, and the second constructor
        // argument is left null.
        SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory =
                new SessionFactory<>(PrimaryProtocol.Request.newBuilder().setRepository(folder.toString()).build(), null);
        // Set before returning, because savePoint reaches the point DAO through getDaoFactory.
        sessionFactory.setDaoFactory(new SharePointDaoFactory());
        return sessionFactory;
    }

    /**
     * A null parent gives a FULL point with no parent id; otherwise the point is INCREMENTAL and
     * points at the parent's id. For example, savePoint(s, null) followed by savePoint(s, full)
     * gives a two-point chain.
     */
    static PointRow savePoint(SessionFactory<SharePointDaoFactory, GateFactory> sessionFactory, PointRow parent) {
        PointRow pointRow = new PointRow();
        // The id must exist before save, and before any row takes it through getId.
        pointRow.generateId(sessionFactory);
        pointRow.setObjectId("object");
        pointRow.setType(Objects.isNull(parent) ? BackupType.FULL : BackupType.INCREMENTAL);
        pointRow.setParentId(Objects.isNull(parent) ? null : parent.getId());
        pointRow.setVersion("1");
        pointRow.setCreated(new Timestamp(System.currentTimeMillis()));
        pointRow.setComplete(true);
        sessionFactory.getDaoFactory().getPointDao().save(pointRow);
        return pointRow;
    }

    /**
     * Builds the row but doesn't save it, and pointRow must not be null because its id is read.
     */
    static SharePointListItemRow item(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String externalListId,
                                      String externalId, String name, Status status) {
        SharePointListItemRow row = new SharePointListItemRow();
        row.generateId(sessionFactory);
        row.setExternalListId(externalListId);
        row.setExternalId(externalId);
        row.setName(name);
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        return row;
    }
}
