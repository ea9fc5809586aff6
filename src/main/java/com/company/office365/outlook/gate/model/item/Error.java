package com.company.office365.outlook.gate.model.item;

import com.microsoft.graph.http.GraphError;

/**
 * The "error" object of a Microsoft Graph error answer, carried by the GraphServiceException that
 * the Graph gates raise.
 */
public class Error extends GraphError {

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
