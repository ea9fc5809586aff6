/*
 * Opens a OneDrive session for tests on a repository folder, in a Spring context built from
 * Settings. Settings brings in the core properties, ApplicationContextProvider,
 * OneDriveConfiguration, an ObjectMapper and an OAuth2Gate that returns a fixed token and grants
 * every permission. open saves the provider's current context, starts a new one and wires the DAO
 * and gate factories to the session. close puts the saved context back, so each test that calls
 * open must call close afterwards. savePoint needs a session from open to generate ids and reach
 * the point DAO.
 */
package com.company.office365.onedrive;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.GrantType;
import com.company.core.gate.OAuth2Gate;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * A OneDrive session on a repository in a temporary folder, signed in with a fixed token.
 */
final class OneDriveTestRepository {

    // Registered by hand, not a @Configuration, so the program's component scan leaves it out.
    @PropertySource("classpath:com/company/core/core.properties")
    @Import({ApplicationContextProvider.class, OneDriveConfiguration.class})
    static class Settings {

        @Bean
        ObjectMapper objectMapper() {
            // JSON fields with no matching property are skipped instead of failing
            // deserialization.
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        @Bean
        OAuth2Gate oAuth2Gate() {
            // Returns the same token whatever force, resource and grant type are passed.
            return new OAuth2Gate() {
                @Override
                public String authorizationToken(boolean force, String resource, GrantType grantType) {
                    return "Bearer test";
                }

                @Override
                public boolean hasPermission(String[] permissions) {
                    // Grants any array of permissions.
                    return true;
                }
            };
        }
    }

    /**
     * A single static slot: each open overwrites it, so two opens without a close between them
     * lose the first saved context.
     */
    private static ApplicationContext previousContext;

    private OneDriveTestRepository() {
    }

    /**
     * Opens the repository with a Spring context of its own; close() gives the program back the
     * context it had, if any.
     */
    static synchronized OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> open(Path folder) {
        // Read before the new context starts, so it holds whatever the provider returned before
        // this test.
        previousContext = ApplicationContextProvider.getContext();
        // Unlike the core TestRepository, always starts a new context, even when one is already
        // active.
        new AnnotationConfigApplicationContext(Settings.class);
        OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> sessionFactory = new OneDriveSessionFactory<>(
                PrimaryProtocol.Request.newBuilder().setRepository(folder.toString()).build(), status -> { });
        sessionFactory.setDaoFactory(new OneDriveDaoFactory());
        // The gate factory and the session refer to each other, so both setters are needed.
        OneDriveGateFactory gateFactory = new OneDriveGateFactory();
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        return sessionFactory;
    }

    static synchronized void close() {
        // When there was no context before open, nothing is restored and the test's context stays
        // in place.
        if (Objects.nonNull(previousContext)) {
            // getContext is called on the class, so this setter on a fresh instance is relied on
            // to update the context that later reads see.
            new ApplicationContextProvider().setApplicationContext(previousContext);
        }
    }

    /**
     * A null parent gives a FULL point; otherwise an INCREMENTAL one whose parent id is the
     * parent's. The point is saved as complete before it is returned.
     */
    static PointRow savePoint(OneDriveSessionFactory<?, ?> sessionFactory, PointRow parent) {
        PointRow pointRow = new PointRow();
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
}
