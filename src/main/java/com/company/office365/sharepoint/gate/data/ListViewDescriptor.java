/*
 * Immutable holder for a view-fields URI and an availability flag; the one-argument constructor
 * marks the view available, and the no-argument one gives a null URI marked unavailable.
 */
package com.company.office365.sharepoint.gate.data;

public class ListViewDescriptor {

    private final String viewFieldsUri;

    private final boolean available;

    public ListViewDescriptor(String viewFieldsUri, boolean available) {

        this.viewFieldsUri = viewFieldsUri;
        this.available = available;
    }

    public ListViewDescriptor(String viewFieldsUri) {
        this(viewFieldsUri, true);
    }

    public ListViewDescriptor() {
        this(null, false);
    }

    public String getViewFieldsUri() {
        return viewFieldsUri;
    }

    public boolean isAvailable() {
        return available;
    }

}
