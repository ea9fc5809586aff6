/*
 * Holds a form digest value together with the moment it was created and its lifetime in seconds,
 * so callers can tell when it must be fetched again.
 */
package com.company.office365.sharepoint.data;

import com.company.product.util.Constants;

/**
 * Stores the "X-Request-Digest" header value and allows to check if it is necessary to update it
 */
public class XRequestDigest {
    private final String formDigestValue;
    private final int formDigestTimeoutSeconds;
    private final long formDigestValueTimeMillis;

    public XRequestDigest(String formDigestValue, int formDigestTimeoutSeconds) {
        this.formDigestValueTimeMillis = System.currentTimeMillis();
        this.formDigestValue = formDigestValue;
        this.formDigestTimeoutSeconds = formDigestTimeoutSeconds;
    }

    public String getFormDigestValue() {
        return formDigestValue;
    }

    public int getFormDigestTimeoutSeconds() {
        return formDigestTimeoutSeconds;
    }

    public boolean isTimeValid() {
        // Integer division cuts the elapsed time to whole seconds, so the digest stays valid until
        // a full timeout's worth of seconds has passed. A timeout of zero or less makes it invalid
        // at once.
        return ((System.currentTimeMillis() - formDigestValueTimeMillis) / Constants.MILLIS_IN_SECOND) < formDigestTimeoutSeconds;
    }
}
