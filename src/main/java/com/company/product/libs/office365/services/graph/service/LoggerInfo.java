package com.company.product.libs.office365.services.graph.service;

import org.slf4j.Logger;

/**
 * The loggers that a Microsoft 365 client writes to: its progress, the answers it dumps and the
 * failures it meets, and whether it logs at debug level.
 */
public class LoggerInfo {

    private Logger logger;
    private Logger dumpLogger;
    private Logger exceptionLogger;
    private final boolean debug;

    public LoggerInfo(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debug) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.debug = debug;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getDumpLogger() {
        return dumpLogger;
    }

    public void setDumpLogger(Logger dumpLogger) {
        this.dumpLogger = dumpLogger;
    }

    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public void setExceptionLogger(Logger exceptionLogger) {
        this.exceptionLogger = exceptionLogger;
    }

    public boolean isDebug() {
        return debug;
    }
}
