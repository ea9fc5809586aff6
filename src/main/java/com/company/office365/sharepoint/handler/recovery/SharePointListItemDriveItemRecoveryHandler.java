/*
 * Handles list item drive item paths by reporting every such recovery as unsupported.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.product.util.RowUtils;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class SharePointListItemDriveItemRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private static final String MSG_SHARE_POINT_LIST_ITEM_DRIVE_ITEM_RECOVERY_IS_UNSUPPORTED =
            "SharePoint list item drive item recovery is unsupported!";

    @Override
    protected void recoverSharePointItem(String objectPath) {
        // The path is cleaned of vid prefixes but not otherwise used.
        recoverSharePointListItemDriveItem(RowUtils.removeVidPrefixesFromPath(objectPath));
    }

    private void recoverSharePointListItemDriveItem(String listItemDriveItemPath) {
        // Every call reports the same fixed message through throwError, whatever the path.
        throwError(MSG_SHARE_POINT_LIST_ITEM_DRIVE_ITEM_RECOVERY_IS_UNSUPPORTED);
    }
}
