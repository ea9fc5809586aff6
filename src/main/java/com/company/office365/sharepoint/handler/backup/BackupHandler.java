/*
 * Runs a SharePoint backup for one top-level site by filling in the steps of
 * AbstractBackupHandler. It resolves the site row, sizes the backup, backs up sites, drives and
 * items through child handlers, and writes counts as point attributes. Init must run first: it
 * registers the access-token and request-digest gates as cacheable and collects the selected site
 * ids from the session's protobuf settings. getBackupSize stores per-site and per-list size maps
 * in fields that backupItems hands to the site handler. Those maps are null if sizing has not run.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.onedrive.handler.backup.RemoveMissingDriveHandler;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.handler.ObtainSiteHandler;
import com.company.office365.sharepoint.handler.delete.SharePointDeleteBackupHandler;
import com.company.office365.sharepoint.handler.size.SharePointSizeHandler;
import com.company.product.dao.data.Condition;
import com.company.product.util.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BackupHandler extends AbstractBackupHandler<Void, SharePointSessionFactory<?, ?>, SharePointSiteRow> {

	/**
	 * Filled in init. Being a set, duplicate site ids from the settings collapse into one entry.
	 */
	private final Set<String> siteIds = new HashSet<>();
	/**
	 * Both size maps are assigned only in getBackupSize.
	 */
	private Map<String, Long> siteSizes;
	private Map<String, Long> listSizes;

	public BackupHandler() {
		// The delete handler is passed to the base class, and the error handler is set right
		// after. Both come from the application context.
		super(ApplicationContextProvider.getBean(SharePointDeleteBackupHandler.class));
		setErrorHandler(ApplicationContextProvider.getBean(SharePointErrorHandlerImpl.class));
	}

	@Override
	protected boolean hasPermissions(final SharePointSessionFactory<?, ?> sessionFactory) {
		// No permission check is made for SharePoint, so this step always passes.
		return true;
	}

	@Override
	protected SharePointSiteRow getBackupItem(final SharePointSessionFactory<?, ?> sessionFactory) {

		// The top-level site id comes from the session's protobuf settings, and ObtainSiteHandler
		// turns it into the site row used by the later steps.
		final String siteId = ProtobufUtil.getSourceOffice365TopLevelSiteId(sessionFactory);

		return handleChild(new ObtainSiteHandler<>(siteId));
	}

	@Override
	public void init(final SharePointSessionFactory<?, ?> sessionFactory) {

		super.init(sessionFactory);

		// Without a gate factory the two gates are not registered as cacheable.
		if (Objects.nonNull(getSessionFactory().getGateFactory())) {
			addToCacheableGateSet(getSessionFactory().getGateFactory().getSharePointApiAccessTokenGate());
			addToCacheableGateSet(getSessionFactory().getGateFactory().getSharePointApiXRequestDigestGate());
		}

		final int siteCount = ProtobufUtil.getSourceOffice365SiteCount(sessionFactory);

		// For example, a site count of 3 reads indices 0, 1 and 2.
		for (int i = 0; i < siteCount; i++) {

			siteIds.add(ProtobufUtil.getSourceOffice365SiteId(sessionFactory, i));

		}
	}

	@Override
	protected Long getBackupSize(final SharePointSessionFactory<?, ?> sessionFactory, final SharePointSiteRow sharePointSiteRow) {

		final SharePointSizeHandler sharePointSizeHandler = ApplicationContextProvider.getBean(SharePointSizeHandler.class);

		// The size handler receives the top-level site's external id together with every collected
		// site id.
		sharePointSizeHandler.init(sessionFactory, sharePointSiteRow.getExternalId(), siteIds);

		final Long backupSize = handleChild(sharePointSizeHandler);
		// Read after handleChild returns, so the maps reflect the finished sizing run.
		siteSizes = sharePointSizeHandler.getSiteSizes();
		listSizes = sharePointSizeHandler.getListSizes();

		return backupSize;
	}

	@Override
	protected String getBackupName(final SharePointSessionFactory<?, ?> sessionFactory, final SharePointSiteRow sharePointSiteRow) {
		// Uses the display name first and falls back to the name through
		// CommonUtils.valueOrDefault.
		return CommonUtils.valueOrDefault(sharePointSiteRow.getDisplayName(), sharePointSiteRow.getName());
	}

	@Override
	protected String getPointName(final SharePointSessionFactory<?, ?> sessionFactory, final SharePointSiteRow sharePointSiteRow) {
		// Points are named by the site's external id, not by its display name.
		return sharePointSiteRow.getExternalId();
	}

	/**
	 * Writes count attributes for a backup point. The SITE and DRIVE pairs store saved and
	 * processed counts from the session counters. The LIST and LIST_ITEM "FULL" values instead
	 * come from recursive database counts over the ids that getAllParentIds returns for this
	 * point.
	 */
	protected void createPointAttributes(final PointRow pointRow) {
		final List<String> allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

		// For synthetic backups, acquireItemsCount runs on the site, list and list item counters
		// before any of them is read.
		if (BackupUtil.isSyntheticType(getSessionFactory())) {

			SessionUtil.acquireItemsCount(getSessionFactory().getDetailedSites());
			SessionUtil.acquireItemsCount(getSessionFactory().getDetailedLists());
			SessionUtil.acquireItemsCount(getSessionFactory().getDetailedListItems());
		}

		// OneDrive attributes are written first, through the static helper of the OneDrive backup
		// handler, using this session factory.
		com.company.office365.onedrive.handler.backup.BackupHandler.createPointAttributes(pointRow, getSessionFactory());
		// SITE_COUNT uses the saved count, while SITE_COUNT_FULL below uses the processed count of
		// the same counter.
		PointAttributeRow sitePointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.SITE_COUNT,
			getSessionFactory().getDetailedSites().getSavedCount().get());
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(sitePointAttributeRow);
		PointAttributeRow siteFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.SITE_COUNT_FULL,
			getSessionFactory().getDetailedSites().getProcessedCount().get());
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(siteFullPointAttributeRow);		
		PointAttributeRow drivePointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.DRIVE_COUNT,
			getSessionFactory().getDetailedDrives().getSavedCount().get());
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(drivePointAttributeRow);
        PointAttributeRow driveFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.DRIVE_COUNT_FULL,
			getSessionFactory().getDetailedDrives().getProcessedCount().get());
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(driveFullPointAttributeRow);
								
		PointAttributeRow listPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.LIST_COUNT,
			getSessionFactory().getDetailedLists().getSavedCount().get());
			getSessionFactory().getDaoFactory().getPointAttributeDao().save(listPointAttributeRow);		
		
		SharePointListRow listFilter = new SharePointListRow();
		// The filter combines a status Condition built from Status.DELETE with the point ids
		// gathered above.
		listFilter.setColumnValue(SharePointListRow.STATUS_INDEX, Condition.create(Status.DELETE));
		listFilter.setColumnValue(SharePointListRow.POINT_ID_INDEX, allPointIds);
		// This count comes from the database rather than the session counter, unlike LIST_COUNT.
		long listFullCount = getSessionFactory().getDaoFactory().getSharePointListDao().getRecursiveCount(listFilter);
		PointAttributeRow listFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.LIST_COUNT_FULL, listFullCount);
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(listFullPointAttributeRow);
		
		PointAttributeRow listItemPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.LIST_ITEM_COUNT,
			getSessionFactory().getDetailedListItems().getSavedCount().get());
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(listItemPointAttributeRow);
	  		
		SharePointListItemRow listItemFilter = new SharePointListItemRow();
		listItemFilter.setColumnValue(SharePointListItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
		listItemFilter.setColumnValue(SharePointListItemRow.POINT_ID_INDEX, allPointIds);
		// The same pattern as the list filter, applied to list item rows.
		long listItemFullCount = getSessionFactory().getDaoFactory().getSharePointListItemDao().getRecursiveCount(listItemFilter);
		PointAttributeRow listItemFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.LIST_ITEM_COUNT_FULL, listItemFullCount);
		getSessionFactory().getDaoFactory().getPointAttributeDao().save(listItemFullPointAttributeRow);
	}

	@Override
	protected void backupItems(final SharePointSessionFactory<?, ?> sessionFactory, final PointRow pointRow, final SharePointSiteRow sharePointSiteRow) {
		
		// Counters are started from sites down to attachments and finished in the reverse order.
		getSessionFactory().getDetailedSites().started();
		getSessionFactory().getDetailedLists().started();
		getSessionFactory().getDetailedListItems().started();
		getSessionFactory().getDetailedListItemAttachments().started();
		
		SharePointSiteBackupHandler sharePointSiteBackupHandler = ApplicationContextProvider.getBean(SharePointSiteBackupHandler.class);
		sharePointSiteBackupHandler.init(this, sessionFactory, pointRow, sharePointSiteRow.getExternalId(), siteIds, siteSizes, listSizes);
		// The site handler must finish first, because RemoveMissingDriveHandler receives the drive
		// rows it gathered. The drive item delta backup runs last, using the site's display name.
		this.handleChild(sharePointSiteBackupHandler);	
		this.handleChild(new RemoveMissingDriveHandler(pointRow, sharePointSiteBackupHandler.getDriveRows()));
		this.handleChild(new DriveItemDeltaBackupHandler(pointRow, sharePointSiteRow.getDisplayName()));
		
		getSessionFactory().getDetailedListItemAttachments().finished();
		getSessionFactory().getDetailedListItems().finished();
		getSessionFactory().getDetailedLists().finished();
		getSessionFactory().getDetailedSites().finished();
	}

	@Override
	protected void logBackupDetails(final SharePointSessionFactory<?, ?> sessionFactory, final SharePointSiteRow sharePointSiteRow) {
		// The seven counters are logged in a fixed order, including the drive, folder and file
		// counters that backupItems does not start.
		logDetails("Sites", sessionFactory.getDetailedSites());
		logDetails("Drives", sessionFactory.getDetailedDrives());
		logDetails("Folders", sessionFactory.getDetailedFolders());
		logDetails("Files", sessionFactory.getDetailedFiles());
		logDetails("Lists", sessionFactory.getDetailedLists());
		logDetails("List items", sessionFactory.getDetailedListItems());
		logDetails("List item attachments", sessionFactory.getDetailedListItemAttachments());
	}

}
