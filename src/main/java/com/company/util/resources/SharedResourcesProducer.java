package com.company.util.resources;

/**
 * Hands the resources a job produces (its statuses) to whoever consumes them.
 */
public interface SharedResourcesProducer<T> {

    void produce(T resource);
}
