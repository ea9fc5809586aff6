package com.company.core.factory;

import com.company.core.data.SessionFactory;

/**
 * Something bound to the session factory of one job.
 */
public interface SessionFactoryHolder<S extends SessionFactory<?, ?>> {

    S getSessionFactory();

    void setSessionFactory(S sessionFactory);
}
