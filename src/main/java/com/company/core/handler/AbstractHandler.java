package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Base of the handlers: holds the session factory, runs child handlers and raises errors.
 */
public abstract class AbstractHandler<T, S extends SessionFactory<?, ?>> implements Handler<T, S> {

    private S sessionFactory;

    protected abstract T doHandle();

    @Override
    public void init(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public S getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public T handle() {
        return doHandle();
    }

    /**
     * Runs a child handler in this job. A child that was not initialised gets this handler's
     * session factory. A failure of the child is passed up unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <R> R handleChild(Handler<R, ? super S> child) {
        if (Objects.isNull(child.getSessionFactory())) {
            ((Handler) child).init(sessionFactory);
        }
        return child.handle();
    }

    @Override
    public void throwError(Throwable throwable) {
        throw CommonException.cast(throwable);
    }

    public void throwError(String message) {
        throw CommonException.build(message);
    }

    protected void sleep(long timeout, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throwError(e);
        }
    }
}
