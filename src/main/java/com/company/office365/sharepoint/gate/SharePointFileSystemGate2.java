/*
 * A Graph gate for SharePoint files and folders whose constants name the folder and file
 * collection paths and the lookups by server-relative URL.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.BaseResponse;

public interface SharePointFileSystemGate2 extends
        Office365Gate<BaseResponse> {

    String FOLDER_PATH = "Folders";
    String GET_FOLDER_BY_RELATIVE_URL_PATH = "GetFolderByServerRelativeUrl";
    String GET_FILE_BY_RELATIVE_URL_PATH = "GetFileByServerRelativeUrl";
    String FILE_PATH = "Files";
}
