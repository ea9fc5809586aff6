package com.company.core.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the gates of one job. Gates made by {@link #getInstance(Class)} are created once per
 * factory and bound to its session factory.
 */
public class GateFactory {

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        instances.clear();
    }

    public OAuth2Gate getOAuth2Gate() {
        return getInstance(OAuth2Gate.class);
    }

    /**
     * A class with a constructor taking the session factory is built with it; any other type is
     * taken from the Spring context and, if it holds a session factory, bound to this one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> T getInstance(Class<T> type) {
        return (T) instances.computeIfAbsent(type, t -> {
            for (Constructor<?> constructor : t.getConstructors()) {
                if (constructor.getParameterCount() == 1
                        && constructor.getParameterTypes()[0].isAssignableFrom(sessionFactory.getClass())) {
                    try {
                        return constructor.newInstance(sessionFactory);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create gate " + t.getName(), e);
                    }
                }
            }
            Object gate = ApplicationContextProvider.getBean(t);
            if (gate instanceof SessionFactoryHolder) {
                ((SessionFactoryHolder) gate).setSessionFactory(sessionFactory);
            }
            return gate;
        });
    }
}
