/*
 * Holds the state of one job and is passed to its handlers: the request, a status builder that
 * handlers fill and sendStatus publishes through the dispatcher, the job logger, a concurrent
 * value cache, size counters and the recovery patch data. setDaoFactory links the DAO factory back
 * to this session, and AbstractEntry.run replaces the logger before any handler runs. At the end
 * reportBackupDetails copies the counters and step infos onto the status, and subclasses extend it
 * by overriding fillBackupDetails and getStepInfos.
 */
package com.company.core.data;

import com.company.core.dao.DaoFactory;
import com.company.core.dao.PipeProvider;
import com.company.core.data.patcher.PatchData;
import com.company.core.gate.GateFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything one job (one request) shares: the request, the status reported back through the
 * dispatcher, the DAO and gate factories, the job's logger, cached values and size counters.
 */
public class SessionFactory<D extends DaoFactory, G extends GateFactory> {

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> dispatcher;
    /**
     * One builder for the whole job; sendStatus and addWarning both lock this object, so a warning
     * added through addWarning never interleaves with a build in sendStatus.
     */
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder();
    /**
     * A ConcurrentHashMap, so worker threads can share it, but it rejects null keys and null
     * values with a NullPointerException.
     */
    private final Map<Object, Object> cachedValues = new ConcurrentHashMap<>();
    private final AtomicLong totalSize = new AtomicLong();
    private final AtomicLong processedSize = new AtomicLong();
    private final PatchData patchData = new PatchData();
    /**
     * Created during field initialisation, before the constructor body assigns request and
     * dispatcher, so PipeProvider receives this while those two fields are still null.
     */
    private final PipeProvider pipeProvider = new PipeProvider(this);
    private D daoFactory;
    private G gateFactory;
    private volatile Logger logger = LoggerFactory.getLogger(SessionFactory.class);

    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> dispatcher) {
        this.request = request;
        this.dispatcher = dispatcher;
    }

    public PrimaryProtocol.Request getRequest() {
        return request;
    }

    /**
     * The status of this job; handlers put their results on it, and {@link #sendStatus()} reports it.
     */
    public PrimaryProtocol.Status.Builder getStatus() {
        return status;
    }

    public synchronized void sendStatus() {
        dispatcher.produce(status.build());
    }

    public D getDaoFactory() {
        return daoFactory;
    }

    public void setDaoFactory(D daoFactory) {
        this.daoFactory = daoFactory;
        // Hands the DAO factory its back reference as soon as it is set; a null argument throws a
        // NullPointerException here.
        daoFactory.setSessionFactory(this);
    }

    public G getGateFactory() {
        return gateFactory;
    }

    public void setGateFactory(G gateFactory) {
        this.gateFactory = gateFactory;
    }

    public PipeProvider getPipeProvider() {
        return pipeProvider;
    }

    public PatchData getPatchData() {
        return patchData;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebug() {
        return request.getDebug();
    }

    /**
     * Throws when the job has been aborted (its thread interrupted); otherwise returns false, so
     * callers simply call it between steps.
     */
    public boolean isAborted() {
        // isInterrupted does not clear the interrupt flag, so every later check on the same thread
        // throws as well.
        if (Thread.currentThread().isInterrupted()) {
            throw CommonException.build("The job has been aborted");
        }
        return false;
    }

    public Object peekCachedValue(Object key) {
        return cachedValues.get(key);
    }

    public void putCachedValue(Object key, Object value) {
        cachedValues.put(key, value);
    }

    public AtomicLong getTotalSize() {
        return totalSize;
    }

    public AtomicLong getProcessedSize() {
        return processedSize;
    }

    public void addWarning(NotificationService.ID id) {
        addWarning(id, null);
    }

    public synchronized void addWarning(NotificationService.ID id, ExtendedInfo extendedInfo) {
        PrimaryProtocol.Status.Warning.Builder warning = PrimaryProtocol.Status.Warning.newBuilder().setId(id.name());
        if (Objects.nonNull(extendedInfo)) {
            warning.setDetails(extendedInfo.toString());
        }
        // Without details, the second placeholder is filled with an empty string and the warning
        // on the status has no details set.
        warn("Warning {}: {}", id.name(), Objects.nonNull(extendedInfo) ? extendedInfo : "");
        status.addWarnings(warning);
    }

    /**
     * The logical steps of the job with their counters, reported at its end.
     */
    protected List<DetailedInfo> getStepInfos() {
        return Collections.emptyList();
    }

    /**
     * Puts the job's counters under their resource keys; subclasses add their own.
     */
    protected void fillBackupDetails(Map<String, Object> resources) {
        resources.put("total_size", totalSize.get());
        resources.put("processed_size", processedSize.get());
    }

    protected void fillBackupDetails(Map<String, Object> resources, String key, DetailedInfo detailedInfo) {
        // Only the step's saved count goes under the key; for example, a step with 40 discovered
        // and 35 saved items puts 35.
        resources.put(key, detailedInfo.getSavedCount().get());
    }

    /**
     * Writes the backup details and step counters onto the status.
     */
    public void reportBackupDetails() {
        Map<String, Object> resources = new LinkedHashMap<>();
        fillBackupDetails(resources);
        // LinkedHashMap keeps the order in which fillBackupDetails put the keys, so in the base
        // class total_size comes before processed_size; each value becomes text, for example
        // 1048576L becomes "1048576".
        resources.forEach((key, value) -> status.putDetails(key, String.valueOf(value)));
        // Each step adds one Step with its name and three counters; the base getStepInfos is
        // empty, so no steps are added unless a subclass overrides it.
        getStepInfos().forEach(info -> status.addSteps(PrimaryProtocol.Status.Step.newBuilder()
                .setName(info.getStep())
                .setDiscovered(info.getDiscoveredCount().get())
                .setProcessed(info.getProcessedCount().get())
                .setSaved(info.getSavedCount().get())));
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable throwable) {
        // String.valueOf turns a missing message into the text "null", and the throwable is passed
        // as well, so its stack trace is logged.
        logger.error(String.valueOf(throwable.getMessage()), throwable);
    }
}
