package com.company.core;

import java.util.Arrays;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring context of the program: its beans and the settings of the loaded
 * property files (system properties override them).
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static final Logger ERROR_LOGGER = LoggerFactory.getLogger("error");

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A new instance of the class, whatever its scope, with its dependencies injected.
     */
    public static <T> T createBean(Class<T> type) {
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    public static ObjectMapper getObjectMapper() {
        return getBean(ObjectMapper.class);
    }

    public static ConversionService getConversionService() {
        return getBean(ConversionService.class);
    }

    /**
     * The logger whose output the user is pointed to for the details of a failure.
     */
    public static Logger getErrorLogger() {
        return ERROR_LOGGER;
    }

    private static Environment getEnvironment() {
        return context.getEnvironment();
    }

    public static String getProperty(String key) {
        return getEnvironment().getProperty(key);
    }

    public static String getRequiredProperty(String key) {
        return getEnvironment().getRequiredProperty(key);
    }

    public static int getIntProperty(String key) {
        return getEnvironment().getRequiredProperty(key, Integer.class);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return getEnvironment().getProperty(key, Integer.class, defaultValue);
    }

    public static long getLongEnvironmentProperty(String key, long defaultValue) {
        return getEnvironment().getProperty(key, Long.class, defaultValue);
    }

    /**
     * A comma-separated setting as trimmed values; an absent setting gives an empty array.
     */
    public static String[] getStringEnvironmentProperties(String key) {
        String value = getEnvironment().getProperty(key);
        return value == null || value.trim().isEmpty() ? new String[0]
                : Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
    }
}
