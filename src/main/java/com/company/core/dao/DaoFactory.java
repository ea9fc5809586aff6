package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the DAOs of one job, each created once per factory and bound to its session factory.
 */
public class DaoFactory {

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        instances.clear();
    }

    public PointDao getPointDao() {
        return getInstance(PointDao.class);
    }

    public PointAttributeDao getPointAttributeDao() {
        return getInstance(PointAttributeDao.class);
    }

    public SystemDao getSystemDao() {
        return getInstance(SystemDao.class);
    }

    public FileDao getFileDao() {
        return getInstance(FileDao.class);
    }

    /**
     * Creates the DAO of the given class with the Spring context's injection and binds it to this
     * factory's session factory.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getInstance(Class<T> type) {
        return (T) instances.computeIfAbsent(type, t -> {
            Object dao = ApplicationContextProvider.createBean(t);
            ((SessionFactoryHolder<SessionFactory<?, ?>>) dao).setSessionFactory(sessionFactory);
            return dao;
        });
    }
}
