/*
 * Holds the session factory a gate is bound to, which is null until setSessionFactory is called,
 * and gives subclasses a sleep that does not throw on interruption.
 */
package com.company.core.gate;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;

import java.util.concurrent.TimeUnit;

/**
 * Base of the gates: holds the session factory of the job.
 */
public abstract class AbstractGate<S extends SessionFactory<?, ?>> implements SessionFactoryHolder<S> {

    private S sessionFactory;

    @Override
    public S getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    protected void sleep(long timeout, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(timeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later Thread.isInterrupted checks still see it; the
            // sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
