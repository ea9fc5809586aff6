package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Base of the project's own Microsoft 365 items that are read and written with Jackson: the id
 * that each of them carries. Unset values are left out of the JSON written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseResponse {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
