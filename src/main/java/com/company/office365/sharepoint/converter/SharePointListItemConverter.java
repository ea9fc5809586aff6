/*
 * Converts SharePoint list items between DTO and row. It follows the list converter's pattern:
 * public Graph fields plus setters, Calendar to Timestamp dates, and text cut to SharePointUtils
 * limits on write. The content type info is stored as JSON. The eTag is shortened on write and
 * read back in that shortened form, so a round trip does not restore the value received from the
 * service.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ContentTypeInfo;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemConverter extends AbstractConverter<SharePointListItem, SharePointListItemRow> {


	@Override
	protected Converter<SharePointListItemRow, SharePointListItem> row2dto() {
		return new Converter<SharePointListItemRow, SharePointListItem>() {
			@Override
			public SharePointListItem convert(SharePointListItemRow row) {
				SharePointListItem dto = new SharePointListItem();
				dto.id = row.getExternalId();

				dto.name = row.getName();
				dto.description = row.getDescription();
				dto.webUrl = row.getWebUrl();

				dto.setCreatedByUserName(row.getCreatedByUserName());

				dto.createdDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getCreated());
				dto.lastModifiedDateTime = org.apache.commons.lang3.time.DateUtils.toCalendar(row.getModified());

				// Content type info is parsed with plain fromJson, not the error-ignoring variant.
				dto.setContentTypeInfo(JsonUtils.fromJson(row.getContentType(), ContentTypeInfo.class));
				dto.setSize(row.getSize());

				dto.setAttachments(row.isAttachments());

				// The stored eTag is the trimmed form produced by dto2row, not the full original
				// value.
				dto.seteTag(row.getETag());

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointListItem, SharePointListItemRow> dto2row() {
		return new Converter<SharePointListItem, SharePointListItemRow>() {
			@Override
			public SharePointListItemRow convert(SharePointListItem dto) {
				SharePointListItemRow row = new SharePointListItemRow();
				row.setExternalId(dto.id);

				row.setName(StringUtils.correctValue(dto.name, "", SharePointUtils.MAX_SHARE_POINT_ITEM_NAME_LENGTH));
				row.setDescription(StringUtils.correctValue(dto.description, "", SharePointUtils.MAX_SHARE_POINT_ITEM_DESCRIPTION_LENGTH));
				row.setWebUrl(StringUtils.correctValue(dto.webUrl, "", SharePointUtils.MAX_SHARE_POINT_ITEM_WEB_URL_LENGTH));

				// The creator's user name is copied without any length limit, unlike the name,
				// description and web URL above.
				row.setCreatedByUserName(dto.getCreatedByUserName());

				// A null createdDateTime or lastModifiedDateTime throws NullPointerException here,
				// so items must carry both dates before conversion.
				row.setCreated(new java.sql.Timestamp(dto.createdDateTime.getTimeInMillis()));
				row.setModified(new java.sql.Timestamp(dto.lastModifiedDateTime.getTimeInMillis()));

				row.setContentType(JsonUtils.toJson(dto.getContentTypeInfo()));
				row.setSize(dto.getSize());

				row.setAttachments(dto.isAttachments());

				// keep only the first part of the eTag, without quotes and braces
				row.setETag(Objects.nonNull(dto.geteTag()) ? dto.geteTag().replaceAll("[\"{}]", "").split(",")[0] : dto.geteTag());

				// In the eTag step above, a value such as "{ABC},3" in quotes loses its quotes and
				// braces, becomes ABC,3, and is cut at the first comma to ABC. A value with no
				// comma keeps everything left after the removal, and a null eTag stays null.
				return row;
			}
		};
	}

}
