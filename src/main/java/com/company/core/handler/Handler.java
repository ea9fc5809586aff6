package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * One step of a job: initialised with the job's session factory, then handled for its result.
 */
public interface Handler<T, S extends SessionFactory<?, ?>> {

    void init(S sessionFactory);

    T handle();

    S getSessionFactory();

    void throwError(Throwable throwable);
}
