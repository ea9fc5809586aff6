/*
 * Immutable record of one obtained item, pairing the source item id with the actual item id
 * together with the name, display name, web URL and a created flag. All six values are fixed in
 * the constructor and only read back through getters.
 */
package com.company.office365.sharepoint.handler.recovery.data;

public class ItemObtainingResult {

    private final String sourceItemId;
    private final String actualItemId;
    private final String name;
    private final String displayName;
    private final String webUrl;
    /**
     * Reported by isCreated; only the constructor sets it, so it cannot change afterwards.
     */
    private final boolean created;

    public ItemObtainingResult(
            final String sourceItemId,
            final String actualItemId,
            final String name,
            final String displayName,
            final String webUrl,
            final boolean created
    ) {
        this.sourceItemId = sourceItemId;
        this.actualItemId = actualItemId;
        this.name = name;
        this.displayName = displayName;
        this.webUrl = webUrl;
        this.created = created;
    }

    public String getSourceItemId() {
        return sourceItemId;
    }

    public String getActualItemId() {
        return actualItemId;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isCreated() {
        return created;
    }
}
