/*
 * Holds the details of one warning (internal id, location, source object, system error code,
 * description and time), filled through setters that each return the same object and rendered as
 * one line by toString.
 */
package com.nakivo.nbr.controller.data;

import org.joda.time.DateTime;

/**
 * The details of a warning: where it happened, on which object, and why.
 */
public class ExtendedInfo {

    private String internalId;
    private String location;
    private String sourceObject;
    private String systemErrorCode;
    private String errorDescription;
    private DateTime dateTime;

    /**
     * Each setter returns this, so a caller can fill the object in one chain, such as new
     * ExtendedInfo().setLocation(...).setErrorDescription(...).
     */
    public ExtendedInfo setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }

    public ExtendedInfo setLocation(String location) {
        this.location = location;
        return this;
    }

    public ExtendedInfo setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public ExtendedInfo setSystemErrorCode(String systemErrorCode) {
        this.systemErrorCode = systemErrorCode;
        return this;
    }

    public ExtendedInfo setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    public ExtendedInfo setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    @Override
    public String toString() {
        // A field that was never set prints as "null", because string concatenation renders a null
        // reference that way; location comes first here, not in field order.
        return "location=" + location + ", internalId=" + internalId + ", sourceObject=" + sourceObject
                + ", systemErrorCode=" + systemErrorCode + ", errorDescription=" + errorDescription + ", dateTime=" + dateTime;
    }
}
