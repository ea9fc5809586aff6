package com.company.product.data;

/**
 * The start of the file name of a blob in the repository, one for each kind of blob.
 * OFFICE365_LIST_ITEM_IMAGE is a pattern filled with the list item's external id and the image
 * field's name; its names start with OFFICE365_LIST_ITEM_IMAGE_SHORT, and split on "_" they give
 * the item id at position 1 and the field name at position 2, as the copy of image blobs expects.
 */
public enum BlobPrefix {
    OFFICE365_LIST_FIELDS("sp_list_fields_"),
    OFFICE365_LIST_ITEM_ATTACHMENT("sp_attachment_"),
    OFFICE365_LIST_ITEM_DRIVE_ITEM("sp_drive_item_"),
    OFFICE365_LIST_ITEM_IMAGE("img_%s_%s_"),
    OFFICE365_LIST_ITEM_IMAGE_SHORT("img_"),
    OFFICE365_SITE_PERMISSIONS_GROUPS("sp_site_groups_");

    private final String prefix;

    BlobPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
