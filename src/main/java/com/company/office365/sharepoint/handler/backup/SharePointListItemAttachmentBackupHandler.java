/*
 * Backs up the attachments of SharePoint list items by supplying attachment-specific hooks to the
 * inherited list-item additional-data backup handler. The inherited pass fetches attachment
 * descriptors through the attachment gate and hands each one to saveListItemAdditionalData. That
 * hook does not download anything; it only adds a description of the attachment to a shared queue.
 * The public storeListItemAttachment, not called in this file, does the real work: it downloads
 * one attachment, saves its row and bumps the attachment counters. init must run before anything
 * else, since it sets the DAO and the queue.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.dao.SharePointListItemAttachmentDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a fresh instance, so the DAO and queue set by init belong to
 * that one backup run.
 */
@Component
@Scope (value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointListItemAttachmentBackupHandler extends AbstractSharePointListItemAdditionalDataBackupHandler<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow>
{
	private SharePointListItemAttachmentDao sharePointListItemAttachmentDao;
	// Filled by saveListItemAttachment, one entry per discovered attachment; the queue is supplied
	// by the caller of init and shared with it.
	private BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue;

	// Attachments are labelled "attachment" and identified by their "name", the value
	// getListItemAdditionalDataValue takes from the descriptor.
	@Override
	protected String getListItemAdditionalDataName ()
	{
		return "attachment";
	}

	@Override
	protected String getListItemAdditionalDataValueName ()
	{
		return "name";
	}

	@Override
	protected String getListItemAdditionalDataValue (SharePointListItemAttachmentDescriptor listItemAdditionalDataDescriptor)
	{
		return listItemAdditionalDataDescriptor.getName ();
	}

	@Override
	protected SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> getSharePointListItemAdditionalDataGate ()
	{
		return getSessionFactory ().getGateFactory ().getSharePointListItemAttachmentGate ();
	}

	@Override
	protected void saveListItemAdditionalData (String siteWebUrl, String listDisplayName, String listItemId, String internalListItemId,
			SharePointListItemAttachmentDescriptor listItemAdditionalDataDescriptor)
	{
		// Only the internal item id is passed on, so queued descriptions carry that id rather than
		// the SharePoint item id; the site URL and list name go unused.
		saveListItemAttachment (internalListItemId, listItemAdditionalDataDescriptor);
	}

	public void init (AbstractListBackupHandler<?, ?, ?> parentListBackupHandler, SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
			BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue)
	{
		// Runs before the DAO lookup below, which reaches the factory through getSessionFactory.
		super.init (parentListBackupHandler, sessionFactory, pointRow);
		this.sharePointListItemAttachmentDao = getSessionFactory ().getDaoFactory ().getSharePointListItemAttachmentDao ();
		this.attachmentDescriptionQueue = attachmentDescriptionQueue;
	}

	@Override
	protected Void doHandle ()
	{
		getSessionFactory ().getDetailedListItemAttachments ().started ();
		// The inherited pass sits between started and finished; if it throws, finished is not
		// reached.
		super.doHandle ();
		getSessionFactory ().getDetailedListItemAttachments ().finished ();

		return null;
	}

	private void saveListItemAttachment (String listItemId, SharePointListItemAttachmentDescriptor attachmentDescriptor)
	{
		getSessionFactory ().isAborted ();
		// BlockingQueue.add does not wait: on a full bounded queue it throws
		// IllegalStateException.
		this.attachmentDescriptionQueue.add (new SharePointListItemAttachmentDescription (listItemId, attachmentDescriptor.getName (), attachmentDescriptor.getWebUrl (),
				attachmentDescriptor.getContentUrl ()));
	}

	public void storeListItemAttachment (String listItemId, SharePointListItemAttachmentDescriptor attachmentDescriptor)
	{
		SharePointListItemAttachmentRow attachmentRow = downloadAndSaveAttachment (listItemId, attachmentDescriptor);
		// A null row means the download returned nothing or failed and was already reported, so
		// nothing is saved and no counter moves.
		if (Objects.nonNull (attachmentRow))
		{
			attachmentRow.setListItemId (listItemId);
			attachmentRow.setPointId (this.pointRow.getId ());
			attachmentRow.setName (attachmentDescriptor.getName ());
			attachmentRow.setWebUrl (attachmentDescriptor.getWebUrl ());

			this.sharePointListItemAttachmentDao.save (attachmentRow);

			// All three counters rise together and only after a successful save, so each stored
			// attachment counts once as discovered, processed and saved.
			getSessionFactory ().getDetailedListItemAttachments ().getDiscoveredCount ().incrementAndGet ();
			getSessionFactory ().getDetailedListItemAttachments ().getProcessedCount ().incrementAndGet ();
			getSessionFactory ().getDetailedListItemAttachments ().getSavedCount ().incrementAndGet ();
		}
	}

	private SharePointListItemAttachmentRow downloadAndSaveAttachment (String listItemId, SharePointListItemAttachmentDescriptor attachmentDescriptor)
	{
		SharePointListItemAttachmentRow sharePointListItemAttachmentRow = null;
		try
		{
			// With an empty client secret the content URL is downloaded, otherwise the web URL;
			// the web URL is passed as well in both cases.
			sharePointListItemAttachmentRow = SharePointUtils.downloadAndSaveAttachment (getSessionFactory (), this.pointRow, listItemId,
					StringUtils.isEmpty (SessionUtil.getClientSecret (super.getSessionFactory ())) ? attachmentDescriptor.getContentUrl () : attachmentDescriptor.getWebUrl (),
					attachmentDescriptor.getName (), attachmentDescriptor.getWebUrl (), null);
		}
		catch (Throwable th)
		{
			// Catching Throwable also covers Errors; the row stays null and the caller skips it.
			handleProcessListItemAdditionalDataError (th, attachmentDescriptor.getWebUrl ());
		}
		return sharePointListItemAttachmentRow;
	}

	// Attachment-specific parallelism limits, read from the property holder on every call rather
	// than cached.
	protected int getMinItemCountToBeParalleled ()
	{
		return this.sharePointPropertyHolder.getMinListItemAttachmentCountToBeParalleled ();
	}

	protected int getMaxThreadCount ()
	{
		return this.sharePointPropertyHolder.getListItemAttachmentBackupMaxThreadCount ();
	}
}
