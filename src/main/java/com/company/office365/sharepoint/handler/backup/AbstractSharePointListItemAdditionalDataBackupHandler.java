/*
 * Backs up one kind of extra data attached to a single SharePoint list item, where the subclass
 * chooses the kind. It fetches the item's descriptors through a subclass-supplied gate, then saves
 * each descriptor and writes a debug line for it, either in parallel or one after another. Either
 * init overload must run before doHandle. Init wires the session factory and the parent handler,
 * and registers the gate with the parent when the gate is a CacheableGate. A failed fetch is
 * logged through the session factory instead of thrown, which leaves the descriptor set null so
 * nothing is saved.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.product.row.Row;

import java.util.Objects;
import java.util.Set;

public abstract class AbstractSharePointListItemAdditionalDataBackupHandler<D extends SharePointListItemAdditionalDataDescriptor, R extends Row> extends AbstractSharePointListItemDataBackupHandler {

	/**
	 * Format arguments are the data kind name, the web URL, the list display name and the external
	 * list item id. It is used when the whole descriptor set cannot be fetched.
	 */
	private static final String MSG_IT_IS_IMPOSSIBLE_TO_PROCESS_LIST_ITEM_ADDITIONAL_DATA_LIST = "It is impossible to process list item %s(s) (Web site URL = \"%s\", list display name = \"%s\", list item id = \"%s\")!";
	private static final String MSG_IT_IS_IMPOSSIBLE_TO_PROCESS_LIST_ITEM_ADDITIONAL_DATA = "It is impossible to process list item %s \"%s\"!";
	/**
	 * The last two placeholders take the label from getListItemAdditionalDataValueName and the
	 * value read from the descriptor.
	 */
	private static final String MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_SAVED = "Information about list item %s (Web site URL = \"%s\", list display name = \"%s\", list item id = \"%s\", %s = \"%s\") has been saved";

	protected abstract String getListItemAdditionalDataName();

	protected abstract String getListItemAdditionalDataValueName();

	/**
	 * Called only to build the debug message, after the descriptor has been saved.
	 */
	protected abstract String getListItemAdditionalDataValue(D listItemAdditionalDataDescriptor);

	protected abstract SharePointListItemAdditionalDataGate<D, R> getSharePointListItemAdditionalDataGate();

	/**
	 * listItemId receives the external item id, and internalListItemId receives the value of
	 * getListItemId.
	 */
	protected abstract void saveListItemAdditionalData(String siteWebUrl, String listDisplayName, String listItemId, String internalListItemId, D listItemAdditionalDataDescriptor);

	@SuppressWarnings("rawtypes")
	public void init(final AbstractListBackupHandler<?,?,?> parentListBackupHandler, final SharePointSessionFactory<?, ?> sessionFactory, final PointRow pointRow) {
		super.init(parentListBackupHandler, sessionFactory);
		this.pointRow = pointRow;
		// Runs after super.init so that parentListBackupHandler is already set; otherwise the null
		// check in the helper would skip registration.
		addSharePointListItemAdditionalDataGateToCacheableGateSet();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void addSharePointListItemAdditionalDataGateToCacheableGateSet() {
		// Without a parent handler there is nowhere to register, so the gate stays unregistered.
		if (Objects.nonNull(parentListBackupHandler)) {
			final SharePointListItemAdditionalDataGate<D, R> sharePointListItemAdditionalDataGate = getSharePointListItemAdditionalDataGate();
			// A gate that is not a CacheableGate is skipped silently.
			if (Objects.nonNull(sharePointListItemAdditionalDataGate) &&
				sharePointListItemAdditionalDataGate instanceof CacheableGate) {
				parentListBackupHandler.addToCacheableGateSet((CacheableGate) sharePointListItemAdditionalDataGate);
			}
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void init(final AbstractListBackupHandler<?,?,?> parentListBackupHandler, final SharePointSessionFactory<?, ?> sessionFactory, final PointRow pointRow,
		final String siteWebUrl, final String listDisplayName, final String externalSiteId, final String externalListId, final String externalListItemId, final String listItemId) {
		// The full super.init stores pointRow and stores every identifier in ThreadLocals for the
		// calling thread only.
		super.init(parentListBackupHandler, sessionFactory, pointRow, siteWebUrl, listDisplayName, externalSiteId, externalListId, externalListItemId, listItemId);
		addSharePointListItemAdditionalDataGateToCacheableGateSet();
	}

	@Override
	protected Void doHandle() {

		saveListItemAdditionalDataList();

		return null;
	}

	private void saveListItemAdditionalDataList() {
		// Pairs the internal item id with the descriptors that are fetched by the external item
		// id.
		saveListItemAdditionalDataList(getListItemId(), getListItemAdditionalDataDescriptors());
	}

	private Set<D> getListItemAdditionalDataDescriptors() {
		return getListItemAdditionalDataDescriptors(getSiteWebUrl(), getListDisplayName(), getExternalListItemId());
	}

	/**
	 * Returns null, not an empty set, when the gate call fails.
	 */
	public Set<D> getListItemAdditionalDataDescriptors(final String siteWebUrl, final String listDisplayName,
		final String listItemId) {

		Set<D> sharePointListItemAdditionalDataDescriptors = null;

		try {

			sharePointListItemAdditionalDataDescriptors = getSharePointListItemAdditionalDataGate().getListItemAdditionalDataDescriptors(siteWebUrl, listDisplayName,
				listItemId);

		} catch (final Throwable t) {
			handleProcessListItemAdditionalDataError(t, siteWebUrl, listDisplayName, listItemId);
		}

		return sharePointListItemAdditionalDataDescriptors;
	}

	protected void handleProcessListItemAdditionalDataError(final Throwable throwable, final String siteWebUrl, final String listDisplayName, final String listItemId) {
		getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_PROCESS_LIST_ITEM_ADDITIONAL_DATA_LIST,
			getListItemAdditionalDataName(), siteWebUrl, listDisplayName, listItemId), throwable);
	}

	private void saveListItemAdditionalDataList(final String listItemId, final Set<D> listItemAdditionalDataDescriptors) {
		// A null set means the fetch failed and nothing is saved. An empty set passes through both
		// paths and saves nothing.
		if (Objects.nonNull(listItemAdditionalDataDescriptors)) {
			// The inherited canBeParalleled decides between the two paths for this set. Both paths
			// run saveAndLogListItemAdditionalData once per descriptor.
			if (canBeParalleled(listItemAdditionalDataDescriptors)) {
				saveListItemAdditionalDataConcurrently(listItemId, listItemAdditionalDataDescriptors);
			} else {
				saveListItemAdditionalDataSequentially(listItemId, listItemAdditionalDataDescriptors);
			}
		}
	}

	private void saveListItemAdditionalDataConcurrently(final String internalListItemId, final Set<D> listItemAdditionalDataDescriptors) {

		// These values are read here, on the thread that ran init, because they live in
		// ThreadLocals. The lambda then captures plain strings that do not depend on the thread
		// running it.
		final String siteWebUrl = getSiteWebUrl();
		final String listDisplayName = getListDisplayName();
		final String listItemId = getExternalListItemId();

		processingDataConcurrently(listItemAdditionalDataDescriptors, listItemAdditionalDataDescriptor -> saveAndLogListItemAdditionalData(siteWebUrl, listDisplayName, listItemId,
			internalListItemId, listItemAdditionalDataDescriptor));
	}

	private void saveAndLogListItemAdditionalData(final String siteWebUrl, final String listDisplayName, final String listItemId, final String internalListItemId,
		final D listItemAdditionalDataDescriptor) {
		// The save runs before the log, so a save that throws produces no "has been saved"
		// message.
		saveListItemAdditionalData(siteWebUrl, listDisplayName, listItemId, internalListItemId, listItemAdditionalDataDescriptor);
		logListItemAdditionalData(siteWebUrl, listDisplayName, listItemId, internalListItemId, listItemAdditionalDataDescriptor);
	}

	private void logListItemAdditionalData(final String siteWebUrl, final String listDisplayName, final String listItemId, final String internalListItemId,
		final D listItemAdditionalDataDescriptor) {
		getSessionFactory().debug(String.format(MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_SAVED, getListItemAdditionalDataName(), siteWebUrl,
			listDisplayName, listItemId, getListItemAdditionalDataValueName(), getListItemAdditionalDataValue(listItemAdditionalDataDescriptor)));
	}

	private void saveListItemAdditionalDataSequentially(final String internalListItemId, final Set<D> listItemAdditionalDataDescriptors) {

		final String siteWebUrl = getSiteWebUrl();
		final String listDisplayName = getListDisplayName();
		final String listItemId = getExternalListItemId();

		// Same captured identifiers and the same per-descriptor steps as the concurrent path, in
		// the set's iteration order.
		listItemAdditionalDataDescriptors.forEach(listItemAdditionalDataDescriptor -> saveAndLogListItemAdditionalData(siteWebUrl, listDisplayName, listItemId, internalListItemId,
			listItemAdditionalDataDescriptor));
	}

	/**
	 * Shorter message that names only the data kind and one URL. It is protected, so subclasses
	 * can report failures not tied to a list item.
	 */
	protected void handleProcessListItemAdditionalDataError(final Throwable throwable, final String webUrl) {
		getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_PROCESS_LIST_ITEM_ADDITIONAL_DATA, getListItemAdditionalDataName(), webUrl),
			throwable);
	}
}
