package com.company.core.util;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The session of the running job and what the job reads from its request and its counters.
 */
public final class SessionUtil {

    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * Inherited, so threads that a job starts work in the same session.
     */
    private static final InheritableThreadLocal<SessionFactory<?, ?>> SESSION = new InheritableThreadLocal<>();

    private SessionUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <S extends SessionFactory<?, ?>> S getSession() {
        return (S) SESSION.get();
    }

    public static void setSession(SessionFactory<?, ?> sessionFactory) {
        SESSION.set(sessionFactory);
    }

    public static String getUsername(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getOffice365().getUsername();
    }

    public static String getPassword(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getOffice365().getPassword();
    }

    public static String getClientSecret(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getOffice365().getClientSecret();
    }

    /**
     * The token of an "Authorization" header value, without its "Bearer " prefix.
     */
    public static String getJwtOnly(String authorization) {
        return authorization != null && authorization.startsWith(BEARER_PREFIX)
                ? authorization.substring(BEARER_PREFIX.length()) : authorization;
    }

    public static String getSeeDetailedInfoInLogMessage(Logger errorLogger) {
        return String.format("See the log \"%s\" for details.", errorLogger.getName());
    }

    /**
     * Runs the action on a thread of its own, in this session.
     */
    public static <T> CompletableFuture<T> async(Supplier<T> action) {
        SessionFactory<?, ?> session = getSession();
        return CompletableFuture.supplyAsync(() -> {
            setSession(session);
            return action.get();
        }, command -> new Thread(command).start());
    }

    /**
     * Counts every discovered item as processed.
     */
    public static void acquireItemsCount(DetailedInfo detailedInfo) {
        detailedInfo.getProcessedCount().set(Math.max(detailedInfo.getProcessedCount().get(), detailedInfo.getDiscoveredCount().get()));
    }

    /**
     * One step whose counters are the sums of the given ones.
     */
    public static DetailedInfo mergeInfos(String step, DetailedInfo[] detailedInfos) {
        DetailedInfo merged = new DetailedInfo(step);
        Arrays.stream(detailedInfos).forEach(info -> {
            merged.getDiscoveredCount().addAndGet(info.getDiscoveredCount().get());
            merged.getProcessedCount().addAndGet(info.getProcessedCount().get());
            merged.getSavedCount().addAndGet(info.getSavedCount().get());
        });
        return merged;
    }
}
