/*
 * Immutable holder pairing a site row with a path string and an ids string; all three fields are
 * final and set once in a constructor.
 */
package com.company.office365.sharepoint.dao.model;

public class SharePointPathableSiteRow {
	
	private final SharePointSiteRow sharePointSiteRow;
	private final String path;
	private final String ids;
	
	
	public SharePointPathableSiteRow(final SharePointSiteRow sharePointSiteRow, final String path, final String ids) {
		this.sharePointSiteRow = sharePointSiteRow;
		this.path = path;
		this.ids = ids;
	}

	/**
	 * Delegates to the full constructor, so path and ids are empty strings rather than null.
	 */
	public SharePointPathableSiteRow(SharePointSiteRow sharePointSiteRow) {
		this(sharePointSiteRow, "", "");
	}

	
	public SharePointSiteRow getSharePointSiteRow() {
		return this.sharePointSiteRow;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getIds() {
		return this.ids;
	}
	
}
