/*
 * Drives one request from start to end: the subclass builds the session factory, the request's
 * operation picks one of eight handler hooks, and the handler is initialised with the session and
 * run. Every hook returns null unless a subclass overrides it, and a null handler fails the
 * request. Success or any throwable becomes a SUCCEEDED or FAILED state on the status, which is
 * sent once through the dispatcher after null has been passed to SessionUtil.setSession.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Objects;

import org.slf4j.LoggerFactory;

/**
 * The entry of an application: creates the session factory of a request, runs the handler of the
 * request's operation and reports the final status.
 */
public abstract class AbstractEntry<S extends SessionFactory<?, ?>> {

    public static <T> T getBean(Class<T> type) {
        return ApplicationContextProvider.getBean(type);
    }

    public abstract S createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> dispatcher);

    protected Handler<?, S> getBackupHandler() {
        return null;
    }

    protected Handler<?, S> getCopyHandler() {
        return null;
    }

    protected Handler<?, S> getDeleteBackupHandler() {
        return null;
    }

    protected Handler<?, S> getOpenHandler() {
        return null;
    }

    protected Handler<?, S> getListHandler() {
        return null;
    }

    protected Handler<?, S> getDetailedInfoHandler() {
        return null;
    }

    protected Handler<?, S> getRecoveryHandler() {
        return null;
    }

    protected Handler<?, S> getSearchHandler() {
        return null;
    }

    private Handler<?, S> getHandler(PrimaryProtocol.Request.Operation operation) {
        switch (operation) {
            case BACKUP: return getBackupHandler();
            case COPY: return getCopyHandler();
            case DELETE: return getDeleteBackupHandler();
            case OPEN: return getOpenHandler();
            case LIST: return getListHandler();
            case DETAILED_INFO: return getDetailedInfoHandler();
            case RECOVERY: return getRecoveryHandler();
            case SEARCH: return getSearchHandler();
            // Reached only for an operation value with no case above; run then treats it like a
            // hook that returned null.
            default: return null;
        }
    }

    /**
     * Runs the request. Whatever happens, the final status is sent through the dispatcher and
     * returned: SUCCEEDED, or FAILED with the error's id, message and description.
     */
    public PrimaryProtocol.Status run(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> dispatcher) {
        // Created outside the try, so an exception from createSessionFactory leaves run without
        // any status sent.
        S sessionFactory = createSessionFactory(request, dispatcher);
        // The logger is named after the operation; for example, BACKUP logs to "job.backup".
        sessionFactory.setLogger(LoggerFactory.getLogger("job." + request.getOperation().name().toLowerCase()));
        SessionUtil.setSession(sessionFactory);
        try {
            Handler<?, S> handler = getHandler(request.getOperation());
            if (Objects.isNull(handler)) {
                // Thrown inside the try, so an unsupported operation ends as a FAILED status
                // rather than an exception out of run.
                throw CommonException.build("Operation \"%s\" is not supported", request.getOperation());
            }
            sessionFactory.info("Starting {} of a {} request", request.getOperation(), request.getEntryType());
            handler.init(sessionFactory);
            handler.handle();
            sessionFactory.getStatus().setState(PrimaryProtocol.Status.State.SUCCEEDED);
            sessionFactory.info("{} has finished", request.getOperation());
        } catch (Throwable t) {
            CommonException exception = CommonException.cast(t);
            // Two placeholders and three arguments: SLF4J takes the trailing throwable as the
            // exception and logs its stack trace.
            sessionFactory.error("{} has failed: {}", request.getOperation(), String.valueOf(t.getMessage()), t);
            sessionFactory.getStatus().setState(PrimaryProtocol.Status.State.FAILED)
                    .setErrorId(exception.getId())
                    .setErrorMessage(String.valueOf(exception.getMessage()));
            // Set only when the exception has a description; otherwise the status field stays
            // unset.
            if (Objects.nonNull(exception.getDescription())) {
                sessionFactory.getStatus().setErrorDescription(exception.getDescription());
            }
        } finally {
            // Runs on success and failure alike, so null reaches SessionUtil.setSession whether
            // the handler returned or threw.
            SessionUtil.setSession(null);
        }
        // Sent after the finally block, once the chosen state is on the builder.
        sessionFactory.sendStatus();
        return sessionFactory.getStatus().build();
    }
}
