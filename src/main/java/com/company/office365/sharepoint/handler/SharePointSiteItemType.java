/*
 * Kinds of SharePoint items: sites, lists, list items, document libraries and their contents.
 */
package com.company.office365.sharepoint.handler;

public enum SharePointSiteItemType {
	SHARE_POINT_SITE,
	SHARE_POINT_LIST,
	SHARE_POINT_LIST_ITEM,
	SHARE_POINT_LIST_ITEM_DRIVE_ITEM,
	SHARE_POINT_DOCUMENT_LIBRARY,
	SHARE_POINT_DOCUMENT_LIBRARY_ITEM;
}
