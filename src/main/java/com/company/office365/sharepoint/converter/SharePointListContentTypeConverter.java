/*
 * Converts SharePoint list content types between DTO and row form. Identity, parent, name,
 * description, group and the three flags copy across unchanged in both directions, with no length
 * trimming. The inheritedFrom reference, the content type order and the column links are stored as
 * JSON strings. Column links are a list on the DTO and a serialized array in the row, and each
 * direction skips them when they are null.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.gate.model.item.ItemReference;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentTypeColumnLink;
import com.company.office365.sharepoint.util.JsonUtils;
import com.microsoft.graph.models.extensions.ContentTypeOrder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListContentTypeConverter extends AbstractConverter<SharePointListContentType, SharePointListContentTypeRow> {


	@Override
	protected Converter<SharePointListContentTypeRow, SharePointListContentType> row2dto() {
		return new Converter<SharePointListContentTypeRow, SharePointListContentType>() {
			@Override
			public SharePointListContentType convert(SharePointListContentTypeRow row) {
				SharePointListContentType dto = new SharePointListContentType();
				dto.setId(row.getExternalId());
				dto.setParentId(row.getExternalParentId());

				dto.setName(row.getName());
				dto.setDescription(row.getDescription());
				dto.setGroup(row.getGroup());

				dto.setHidden(row.isHidden());
				dto.setReadOnly(row.isReadOnly());
				dto.setSealed(row.isSealed());

				// Uses plain fromJson rather than the error-ignoring variant that the column, list
				// and many other converters use.
				dto.setInheritedFrom(JsonUtils.fromJson(row.getInheritedFrom(), ItemReference.class));
				dto.setContentTypeOrder(JsonUtils.fromJson(row.getOrder(), ContentTypeOrder.class));

				// Parsed as an array type because dto2row writes the links from toArray().
				// Arrays.asList wraps that array in a fixed-size list.
				SharePointListContentTypeColumnLink[] columnLinks = JsonUtils.fromJson(row.getColumnLinks(),
						SharePointListContentTypeColumnLink[].class);
				// When parsing yields null, setColumnLinks is not called and the DTO keeps its
				// default.
				if (Objects.nonNull(columnLinks))
					dto.setColumnLinks(Arrays.asList(columnLinks));

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointListContentType, SharePointListContentTypeRow> dto2row() {
		return new Converter<SharePointListContentType, SharePointListContentTypeRow>() {
			@Override
			public SharePointListContentTypeRow convert(SharePointListContentType dto) {
				SharePointListContentTypeRow row = new SharePointListContentTypeRow();
				row.setExternalId(dto.getId());
				row.setExternalParentId(dto.getParentId());

				row.setName(dto.getName());
				row.setDescription(dto.getDescription());
				row.setGroup(dto.getGroup());

				row.setHidden(dto.isHidden());
				row.setReadOnly(dto.isReadOnly());
				row.setSealed(dto.isSealed());

				row.setInheritedFrom(JsonUtils.toJson(dto.getInheritedFrom()));
				row.setOrder(JsonUtils.toJson(dto.getContentTypeOrder()));

				// The list is serialized as an Object array so its JSON reads back as
				// SharePointListContentTypeColumnLink[]; a null list leaves the row's column links
				// unset.
				List<SharePointListContentTypeColumnLink> columnLinks = dto.getColumnLinks();
				if (Objects.nonNull(columnLinks))
					row.setColumnLinks(JsonUtils.toJson(columnLinks.toArray()));

				return row;
			}
		};
	}

}
