/*
 * Searches drive items inside one document library folder, once per string filter. A
 * prototype-scoped bean, so each lookup gets its own instance and its own drive and folder ids.
 * Call init before handling.
 */
package com.company.office365.sharepoint.handler.search;

import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch.StringFilter;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointDocumentLibrarySearchHandler extends AbstractSharePointSearchHandler<DriveItemRow> {

    private String driveId;
    private String parentFolderId;

    /**
     * The drive and folder ids are stored after the base init so every search in this handler is
     * scoped to them.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory, List<StringFilter> messagesList, String driveId,
            String parentFolderId, int limit) {
        super.init(sessionFactory, messagesList, limit);

        this.driveId = driveId;
        this.parentFolderId = parentFolderId;
    }

    /**
     * Overrides the filter-level hook rather than the pattern hook, so OneDriveUtil receives the
     * whole StringFilter and not just its pattern.
     */
    @Override
    protected List<DriveItemRow> searchByStringFilter(SharePointSessionFactory<?, ?> sessionFactory,
            StringFilter stringFilter) {
        return OneDriveUtil.searchDriveItems(sessionFactory, stringFilter, driveId, parentFolderId);
    }
}
