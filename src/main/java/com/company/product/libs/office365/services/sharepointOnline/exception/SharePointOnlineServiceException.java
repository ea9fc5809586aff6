package com.company.product.libs.office365.services.sharepointOnline.exception;

/**
 * An error answer of the SharePoint REST API (or of its sign-in), with its HTTP status code.
 */
public class SharePointOnlineServiceException extends Exception {

    private static final long serialVersionUID = -2180548307357264425L;

    private final int statusCode;

    public SharePointOnlineServiceException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * A copy of the given exception, which becomes its cause.
     */
    public SharePointOnlineServiceException(SharePointOnlineServiceException exception) {
        super(exception.getMessage(), exception);
        this.statusCode = exception.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
