/*
 * Reads single values from the session's request for the jobs: the site ids of the source, and the
 * list, search and recovery parts with their exports, type, overwrite behaviour and target. Each
 * getter takes the request from the session factory anew and walks one path into it. None of them
 * caches or checks the value.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;

/**
 * Reads the parts of a job's request.
 */
public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    /**
     * Every public getter starts from this request, so they all read the same session state.
     */
    private static PrimaryProtocol.Request getRequest(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest();
    }

    public static String getSourceOffice365TopLevelSiteId(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getOffice365().getTopLevelSiteId();
    }

    public static int getSourceOffice365SiteCount(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getOffice365().getSiteIdsCount();
    }

    /**
     * The index counts from 0 and must be below getSourceOffice365SiteCount, so callers loop over
     * that count.
     */
    public static String getSourceOffice365SiteId(SessionFactory<?, ?> sessionFactory, int index) {
        return getRequest(sessionFactory).getOffice365().getSiteIds(index);
    }

    public static OlrProtocol.ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getList();
    }

    public static OlrProtocol.ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getSearch();
    }

    /**
     * Returns every export of the recovery part, in request order.
     */
    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getRecovery().getExportsList();
    }

    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getRecovery().getType();
    }

    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getRecovery().getOverwriteBehavior();
    }

    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        return getRequest(sessionFactory).getRecovery().getTarget();
    }
}
