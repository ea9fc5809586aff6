/*
 * Converts SharePoint lists between the Graph-style DTO, which mixes public fields such as id and
 * name with setters, and the stored row. Dates go from row values to Calendars on read and back
 * through epoch milliseconds to Timestamps on write. The list info facet travels as JSON, and on
 * write the name, display name, description and web URL are cut to SharePointUtils limits.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListInfo;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListConverter extends AbstractConverter<SharePointList, SharePointListRow> {


	@Override
	protected Converter<SharePointListRow, SharePointList> row2dto() {
		return new Converter<SharePointListRow, SharePointList>() {
			@Override
			public SharePointList convert(SharePointListRow row) {
				SharePointList dto = new SharePointList();
				// The row's external id is the list's Graph id.
				dto.id = row.getExternalId();

				dto.name = row.getName();
				dto.setDisplayName(row.getDisplayName());
				dto.description = row.getDescription();
				dto.webUrl = row.getWebUrl();

				// DateUtils.toCalendar wraps the row's date in a Calendar using the default time
				// zone and locale.
				dto.createdDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getCreated());
				dto.lastModifiedDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getModified());

				dto.setSystem(row.isSystem());

				dto.setDriveId(row.getExternalDriveId());

				// The listInfo string is parsed with the error-ignoring variant.
				dto.setListInfo(JsonUtils.fromJsonIgnoringErrors(row.getListInfo(), ListInfo.class));
				dto.setSize(row.getSize());

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointList, SharePointListRow> dto2row() {
		return new Converter<SharePointList, SharePointListRow>() {
			@Override
			public SharePointListRow convert(SharePointList dto) {
				SharePointListRow row = new SharePointListRow();
				row.setExternalId(dto.id);

				row.setName(StringUtils.correctValue(dto.name, "", SharePointUtils.MAX_SHARE_POINT_ITEM_NAME_LENGTH));
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", SharePointUtils.MAX_SHARE_POINT_ITEM_DISPLAY_NAME_LENGTH));
				row.setDescription(StringUtils.correctValue(dto.description, "", SharePointUtils.MAX_SHARE_POINT_ITEM_DESCRIPTION_LENGTH));
				row.setWebUrl(StringUtils.correctValue(dto.webUrl, "", SharePointUtils.MAX_SHARE_POINT_ITEM_WEB_URL_LENGTH));

				// Both dates are required: a null createdDateTime or lastModifiedDateTime throws
				// NullPointerException here. The millisecond value is kept as is, so a Calendar at
				// 1500 ms becomes a Timestamp at 1500 ms.
				row.setCreated(new java.sql.Timestamp(dto.createdDateTime.getTimeInMillis()));
				row.setModified(new java.sql.Timestamp(dto.lastModifiedDateTime.getTimeInMillis()));

				row.setSystem(dto.isSystem());

				row.setExternalDriveId(dto.getDriveId());

				row.setListInfo(JsonUtils.toJson(dto.getListInfo()));
				row.setSize(dto.getSize());

				return row;
			}
		};
	}

}
