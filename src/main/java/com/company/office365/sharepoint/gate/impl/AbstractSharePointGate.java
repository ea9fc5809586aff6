/*
 * Base for SharePoint gates that holds the select and expand field sets, wires in a SharePoint
 * error handler and gives subclasses the injected SharePoint properties. After Spring injects the
 * fields, initFieldSets fills the sets. Setting the session factory also hands it to the error
 * handler, so the gate and the handler use the same factory.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.gate.AbstractCacheableDataGate;
import com.company.core.gate.DataGate;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointGate;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSharePointGate<D, T> extends AbstractCacheableDataGate<D, T, SessionFactory<?, ?>>
        implements DataGate<D, T>, SharePointGate<T> {

    /**
     * Backed by a ConcurrentHashMap so threads sharing this gate can read and change it at the
     * same time; subclasses reach it through getSelectFieldSet.
     */
    private final Set<String> selectFieldSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Set<String> expandFieldSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Autowired
    private SharePointErrorHandlerImpl errorHandler;

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    @PostConstruct
    void postConstruct() {
        initFieldSets();
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {

        super.setSessionFactory(sessionFactory);
        // Runs after super so the error handler gets the same factory the gate now uses.
        initErrorHandler(sessionFactory);
    }

    private void initErrorHandler(SessionFactory<?, ?> sessionFactory) {
        errorHandler.setSessionFactory(sessionFactory);
    }

    @Override
    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    @Override
    public Set<String> getExpandFieldSet() {
        return expandFieldSet;
    }

    public final ErrorHandler getErrorHandler() {
        return errorHandler;
    }

}
