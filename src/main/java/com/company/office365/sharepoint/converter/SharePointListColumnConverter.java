/*
 * Maps SharePoint column definitions between the API-facing DTO and the stored row. Identity,
 * names, group and the five flags are copied straight across. Each typed column facet from the
 * Graph SDK (calculated, choice, number, text and the rest) is kept in the row as a JSON string
 * and parsed back on read. Writing cuts the four text fields to the length limits in
 * SharePointUtils, while reading copies them unchanged. Each direction is built as a new Spring
 * Converter by its factory method.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.TextColumn;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListColumnConverter extends AbstractConverter<SharePointColumnDefinition, SharePointListColumnRow> {


	@Override
	protected Converter<SharePointListColumnRow, SharePointColumnDefinition> row2dto() {
		return new Converter<SharePointListColumnRow, SharePointColumnDefinition>() {
			@Override
			public SharePointColumnDefinition convert(SharePointListColumnRow row) {
				SharePointColumnDefinition dto = new SharePointColumnDefinition();
				dto.setId(row.getExternalId());

				dto.setName(row.getName());
				dto.setDisplayName(row.getDisplayName());
				dto.setDescription(row.getDescription());
				dto.setColumnGroup(row.getColumnGroup());

				dto.setEnforceUniqueValues(row.isEnforceUniqueValues());
				dto.setHidden(row.isHidden());
				dto.setIndexed(row.isIndexed());
				dto.setReadOnly(row.isReadOnly());
				dto.setRequired(row.isRequired());

				// Every facet here goes through fromJsonIgnoringErrors, unlike the content type
				// converter, which parses with plain fromJson.
				dto.setCalculated(JsonUtils.fromJsonIgnoringErrors(row.getCalculated(), CalculatedColumn.class));
				dto.setChoice(JsonUtils.fromJsonIgnoringErrors(row.getChoice(), ChoiceColumn.class));
				dto.setCurrency(JsonUtils.fromJsonIgnoringErrors(row.getCurrency(), CurrencyColumn.class));
				dto.setDateTime(JsonUtils.fromJsonIgnoringErrors(row.getDateTime(), DateTimeColumn.class));
				dto.setDefaultValue(JsonUtils.fromJsonIgnoringErrors(row.getDefaultValue(), DefaultColumnValue.class));
				dto.setGeolocation(JsonUtils.fromJsonIgnoringErrors(row.getGeolocation(), GeolocationColumn.class));
				dto.setLookup(JsonUtils.fromJsonIgnoringErrors(row.getLookup(), LookupColumn.class));
				// The row column is spelled msgraphboolean while the DTO property is
				// MsGraphBoolean; both hold the BooleanColumn facet.
				dto.setMsGraphBoolean(JsonUtils.fromJsonIgnoringErrors(row.getMsgraphboolean(), BooleanColumn.class));
				dto.setNumber(JsonUtils.fromJsonIgnoringErrors(row.getNumber(), NumberColumn.class));
				dto.setPersonOrGroup(JsonUtils.fromJsonIgnoringErrors(row.getPersonOrGroup(), PersonOrGroupColumn.class));
				dto.setText(JsonUtils.fromJsonIgnoringErrors(row.getText(), TextColumn.class));

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointColumnDefinition, SharePointListColumnRow> dto2row() {
		return new Converter<SharePointColumnDefinition, SharePointListColumnRow>() {
			@Override
			public SharePointListColumnRow convert(SharePointColumnDefinition dto) {
				SharePointListColumnRow row = new SharePointListColumnRow();
				row.setExternalId(dto.getId());

				// correctValue receives the value, an empty string and a maximum length from
				// SharePointUtils. Only these four text fields pass through it; the flags and JSON
				// facets are stored as given.
				row.setName(StringUtils.correctValue(dto.getName(), "", SharePointUtils.MAX_SHARE_POINT_ITEM_NAME_LENGTH));
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", SharePointUtils.MAX_SHARE_POINT_ITEM_DISPLAY_NAME_LENGTH));
				row.setDescription(StringUtils.correctValue(dto.getDescription(), "", SharePointUtils.MAX_SHARE_POINT_ITEM_DESCRIPTION_LENGTH));
				row.setColumnGroup(StringUtils.correctValue(dto.getColumnGroup(), "", SharePointUtils.MAX_SHARE_POINT_COLUMN_GROUP_LENGTH));

				row.setEnforceUniqueValues(dto.isEnforceUniqueValues());
				row.setHidden(dto.isHidden());
				row.setIndexed(dto.isIndexed());
				row.setReadOnly(dto.isReadOnly());
				row.setRequired(dto.isRequired());

				// All eleven facets are serialized with toJson, and the read side parses the same
				// eleven strings back into the matching Graph types, so a facet added on one side
				// must be added on the other.
				row.setCalculated(JsonUtils.toJson(dto.getCalculated()));
				row.setChoice(JsonUtils.toJson(dto.getChoice()));
				row.setCurrency(JsonUtils.toJson(dto.getCurrency()));
				row.setDateTime(JsonUtils.toJson(dto.getDateTime()));
				row.setDefaultValue(JsonUtils.toJson(dto.getDefaultValue()));
				row.setGeolocation(JsonUtils.toJson(dto.getGeolocation()));
				row.setLookup(JsonUtils.toJson(dto.getLookup()));
				row.setMsgraphboolean(JsonUtils.toJson(dto.getMsGraphBoolean()));
				row.setNumber(JsonUtils.toJson(dto.getNumber()));
				row.setPersonOrGroup(JsonUtils.toJson(dto.getPersonOrGroup()));
				row.setText(JsonUtils.toJson(dto.getText()));

				return row;
			}
		};
	}

}
