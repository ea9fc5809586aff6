package com.company.office365.onedrive.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.Office365Gate;

import java.io.InputStream;

/**
 * Drive items of Microsoft Graph: the delta of a drive ("drives/{id}/root/delta"), the children of
 * a folder, new folders, and the content of files.
 */
public interface DriveItemGate extends Office365Gate<DriveItem> {

    /**
     * The content at the request's URI ("drives/{id}/items/{id}/content"), as an open stream that
     * the caller closes.
     */
    InputStream getContent(GateCriteria criteria);

    /**
     * PUT of the content to the request's URI ("drives/{id}/items/{parentId}:/{name}:/content"),
     * which creates the file or replaces its content; the file as Graph answers it.
     */
    DriveItem putContent(GateCriteria criteria, InputStream content, long length);
}
