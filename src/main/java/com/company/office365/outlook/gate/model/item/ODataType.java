package com.company.office365.outlook.gate.model.item;

import java.io.Serializable;

/**
 * Base of the serializable copies of Graph items: the item's id and its OData type (such as
 * "#microsoft.graph.columnDefinition").
 */
public class ODataType implements Serializable {

    private static final long serialVersionUID = 2914371052236118743L;

    private String id;

    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }
}
