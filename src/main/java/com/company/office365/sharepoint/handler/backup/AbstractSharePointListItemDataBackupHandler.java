/*
 * Holds the per-item context for list item backup handlers. The context is the site URL, list
 * display name, external site, list and item ids, and the internal item id, each kept in its own
 * ThreadLocal. Because of this, one handler instance can carry different items on different
 * threads. The nine-argument init sets all six values for the calling thread, while the
 * two-argument init only wires the session factory and the parent handler.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;

public abstract class AbstractSharePointListItemDataBackupHandler extends AbstractSharePointHandler<Void> {
	/**
	 * None of these ThreadLocals has an initial value, so a getter returns null on a thread that
	 * never ran the full init.
	 */
	private final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();
	private final ThreadLocal<String> listDisplayName = new ThreadLocal<>();
	private final ThreadLocal<String> externalSiteId = new ThreadLocal<>();
	private final ThreadLocal<String> externalListId = new ThreadLocal<>();
	private final ThreadLocal<String> externalListItemId = new ThreadLocal<>();
	private final ThreadLocal<String> listItemId = new ThreadLocal<>();
	/**
	 * Unlike the identifiers, these two are ordinary fields shared by all threads, so each init
	 * call overwrites them for every thread.
	 */
	protected AbstractListBackupHandler<?,?,?> parentListBackupHandler;
	protected PointRow pointRow;

	public String getSiteWebUrl() {
		return siteWebUrl.get();
	}

	public String getListDisplayName() {
		return listDisplayName.get();
	}

	public String getExternalSiteId() {
		return externalSiteId.get();
	}

	public String getExternalListId() {
		return externalListId.get();
	}

	public String getExternalListItemId() {
		return externalListItemId.get();
	}

	public String getListItemId() {
		return listItemId.get();
	}

	public void init(final AbstractListBackupHandler<?,?,?> parentListBackupHandler, final SharePointSessionFactory<?, ?> sessionFactory) {
		super.init(sessionFactory);
		this.parentListBackupHandler = parentListBackupHandler;
	}

	public void init(final AbstractListBackupHandler<?,?,?> parentListBackupHandler, final SharePointSessionFactory<?, ?> sessionFactory, final PointRow pointRow,
									 final String siteWebUrl, final String listDisplayName, final String externalSiteId, final String externalListId,
									 final String externalListItemId, final String listItemId) {
		// Wires the session factory and parent first, then stores the identifiers for this thread
		// only.
		init(parentListBackupHandler, sessionFactory);
		this.pointRow = pointRow;
		this.siteWebUrl.set(siteWebUrl);
		this.listDisplayName.set(listDisplayName);
		this.externalSiteId.set(externalSiteId);
		this.externalListId.set(externalListId);
		this.externalListItemId.set(externalListItemId);
		this.listItemId.set(listItemId);
	}
}
