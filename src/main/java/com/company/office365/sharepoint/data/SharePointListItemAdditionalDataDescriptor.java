package com.company.office365.sharepoint.data;

/**
 * Interface for describing additional data that depends on some general "list item"
 */
public interface SharePointListItemAdditionalDataDescriptor {
    /**
     * Identifier of this additional data within its list item.
     */
    String getListItemAdditionalDataId();
}
