/*
 * Default helpers for SharePoint handlers that read saved data for a save point: sites, sub sites,
 * lists, drives and list-item fields, taken from DAOs through the session factory or from
 * SharePointUtils. A list's column metadata is kept as a JSON blob; it is read, parsed, filtered
 * to shown columns and deduplicated by title. Overloads without criteria pass Dao.EMPTY_CRITERIA.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.Handler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public interface SharePointHandler<T> extends Handler<T, SharePointSessionFactory<?, ?>> {

	/**
	 * Placeholders are filled in this order: cause message, point ID, list internal ID.
	 */
	String MSG_CANNOT_READ_SAVED_COLUMNS_METADATA = "Cannot read saved columns metadata: %s. Point #%s. List #%s.";

	/**
	 * The source save point of the current session, which callers pass on as pointRow.
	 */
	default PointRow getPointRow() { return RepositoryUtil.getSourceSavepoint(getSessionFactory()); }
	default List<SharePointSiteRow> obtainSubSites(PointRow pointRow, String topLevelSiteId, DaoCriteria criteria) { return SharePointUtils.obtainSubSites(getSessionFactory(), pointRow, topLevelSiteId, criteria); }
	default List<SharePointSiteRow> obtainTopLevelSites(PointRow pointRow, DaoCriteria criteria) { return getSessionFactory().getDaoFactory().getSharePointSiteDao().getTopLevelSites(pointRow, criteria); }
	default List<SharePointPathableSiteRow> obtainAllLevelSubSites(PointRow pointRow, SharePointSiteRow topLevelSite) { return getSessionFactory().getDaoFactory().getSharePointSiteDao().getAllLevelSubSites(pointRow, topLevelSite); }
	default Set<SharePointListRow> obtainNonDocumentLibraryLists(PointRow pointRow, String parentSiteId, DaoCriteria criteria) { return SharePointUtils.obtainNonDocumentLibraryLists(getSessionFactory(), pointRow, parentSiteId, criteria); }
	default Set<SharePointListRow> obtainNonDocumentLibraryLists(PointRow pointRow, String parentSiteId) { return obtainNonDocumentLibraryLists(pointRow, parentSiteId, Dao.EMPTY_CRITERIA); }
	/**
	 * Uses the non-suppressing read, and needs it to return a list, since a null result would fail
	 * at the stream call.
	 */
	default List<SPListField> obtainShownListFields(PointRow pointRow, Row list) {
		List<SPListField> result = getListFields(pointRow, list).stream()
			.filter(SharePointUtils::isShownListItemColumn).collect(Collectors.toList());
		// Deduplicates by title, keeping the first field seen. If two shown fields are titled
		// "Status", only the earlier one remains. The map's values keep the filtered order.
		result = new ArrayList<SPListField>(result.stream().collect(Collectors.toMap(
			SPListField::getTitle, field -> field, (field1, field2) -> field1, LinkedHashMap::new)).values());
		return result;
	}
	/**
	 * Reads the list's OFFICE365_LIST_FIELDS blob for the point, parses it into
	 * SPListFieldListContainer and returns data.results. Any Throwable is caught, including read
	 * and parse errors and missing data. With suppressException true, the error is logged with its
	 * cause and null is returned; otherwise a warning is logged and the throwable goes to
	 * throwError, so null comes back only if that call returns.
	 */
	default List<SPListField> getListFields(PointRow pointRow, Row list, boolean suppressException) {
		List<SPListField> result = null;
		try {
			SPListFieldListContainer fieldListContainer = ApplicationContextProvider.getObjectMapper()
				.readValue(getSessionFactory().getDaoFactory().getFileDao().readFull(list,
					pointRow, BlobPrefix.OFFICE365_LIST_FIELDS), SPListFieldListContainer.class);
			result = fieldListContainer.getData().getResults();
		} catch (Throwable throwable) {
			// Built before the branch so that both paths log the same text.
			String errorMessage = String.format(MSG_CANNOT_READ_SAVED_COLUMNS_METADATA,
				throwable.getLocalizedMessage(), pointRow.getId(),
				list.getGenericColumnValue(IndexDefinition.INTERNAL_ID));
			if (suppressException) {
				getSessionFactory().error(errorMessage, throwable);
			} else { getSessionFactory().warn(errorMessage);
				throwError(throwable); }
		}
		return result;
	}
	/**
	 * Defaults to the throwing mode, so a read failure goes to throwError.
	 */
	default List<SPListField> getListFields(PointRow pointRow, Row list) { return getListFields(pointRow, list, false); }

	default List<SharePointListItemFieldRow> obtainListItemFields(PointRow pointRow, String listItemId) { return getSessionFactory().getDaoFactory().getSharePointListItemFieldDao().getListItemFields(pointRow, listItemId); }
	default Set<SharePointSiteDriveRow> obtainDrives(PointRow pointRow, String topLevelSiteId, DaoCriteria criteria) { return SharePointUtils.obtainDrives(getSessionFactory(), pointRow, topLevelSiteId, criteria); }
	default Set<SharePointSiteDriveRow> obtainDrives(PointRow pointRow, String topLevelSiteId) { return obtainDrives(pointRow, topLevelSiteId, Dao.EMPTY_CRITERIA); }
}
