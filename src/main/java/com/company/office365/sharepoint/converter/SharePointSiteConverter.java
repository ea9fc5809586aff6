/*
 * Converts SharePoint sites between DTO and row in the same pattern as the list converter: Graph
 * public fields, Calendar and Timestamp dates, and text cut to SharePointUtils limits on write.
 * The DTO's active flag is stored in the row's recoverable column and read back from it, so the
 * two names carry one value. Parent id, drive id, size, owner info, language and web template copy
 * unchanged in both directions.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteConverter extends AbstractConverter<SharePointSite, SharePointSiteRow> {


	@Override
	protected Converter<SharePointSiteRow, SharePointSite> row2dto() {
		return new Converter<SharePointSiteRow, SharePointSite>() {
			@Override
			public SharePointSite convert(SharePointSiteRow row) {
				SharePointSite dto = new SharePointSite();
				dto.id = row.getExternalId();
				// The row's external parent id becomes the DTO parent id, and dto2row writes it
				// back to the same column.
				dto.setParentId(row.getExternalParentId());

				dto.name = row.getName();
				dto.setDisplayName(row.getDisplayName());
				dto.description = row.getDescription();
				dto.webUrl = row.getWebUrl();

				dto.createdDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getCreated());
				dto.lastModifiedDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getModified());

				// The DTO's active value comes from the row's recoverable flag; dto2row writes
				// isActive back into setRecoverable, so the value survives a round trip.
				dto.setActive(row.isRecoverable());
				dto.setRoot(row.isRoot());

				dto.setDriveId(row.getExternalDriveId());

				dto.setSize(row.getSize());

				// Owner info is copied directly, with no JSON step.
				dto.setOwnerInfo(row.getOwnerInfo());

				dto.setLanguage(row.getLanguage());
				dto.setWebTemplate(row.getWebTemplate());

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointSite, SharePointSiteRow> dto2row() {
		return new Converter<SharePointSite, SharePointSiteRow>() {
			@Override
			public SharePointSiteRow convert(SharePointSite dto) {
				SharePointSiteRow row = new SharePointSiteRow();
				row.setExternalId(dto.id);
				row.setExternalParentId(dto.getParentId());

				row.setName(StringUtils.correctValue(dto.name, "", SharePointUtils.MAX_SHARE_POINT_ITEM_NAME_LENGTH));
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", SharePointUtils.MAX_SHARE_POINT_ITEM_DISPLAY_NAME_LENGTH));
				row.setDescription(StringUtils.correctValue(dto.description, "", SharePointUtils.MAX_SHARE_POINT_ITEM_DESCRIPTION_LENGTH));
				row.setWebUrl(StringUtils.correctValue(dto.webUrl, "", SharePointUtils.MAX_SHARE_POINT_ITEM_WEB_URL_LENGTH));

				// Both dates must be set on the DTO; a null Calendar throws NullPointerException
				// before the row is returned.
				row.setCreated(new java.sql.Timestamp(dto.createdDateTime.getTimeInMillis()));
				row.setModified(new java.sql.Timestamp(dto.lastModifiedDateTime.getTimeInMillis()));

				row.setRecoverable(dto.isActive());
				row.setRoot(dto.isRoot());

				row.setExternalDriveId(dto.getDriveId());

				row.setSize(dto.getSize());

				row.setOwnerInfo(dto.getOwnerInfo());

				row.setLanguage(dto.getLanguage());
				row.setWebTemplate(dto.getWebTemplate());

				return row;
			}
		};
	}

}
