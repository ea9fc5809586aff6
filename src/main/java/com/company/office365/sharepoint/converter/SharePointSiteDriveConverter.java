/*
 * Maps the stored link between a SharePoint site and a drive. The DTO carries the external site
 * and drive ids plus the row's own driveId, which it holds as rowDriveId, separate from the
 * external drive id. All three values copy unchanged in both directions.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDriveConverter extends AbstractConverter<SharePointSiteDrive, SharePointSiteDriveRow> {


	@Override
	protected Converter<SharePointSiteDriveRow, SharePointSiteDrive> row2dto() {
		return new Converter<SharePointSiteDriveRow, SharePointSiteDrive>() {
			@Override
			public SharePointSiteDrive convert(SharePointSiteDriveRow row) {
				SharePointSiteDrive dto = new SharePointSiteDrive();
				dto.setSiteId(row.getExternalSiteId());
				dto.setDriveId(row.getExternalDriveId());

				// getDriveId is a separate row field from getExternalDriveId above, and dto2row
				// writes it back from rowDriveId.
				dto.setRowDriveId(row.getDriveId());

				return dto;
			}
		};
	}

	@Override
	protected Converter<SharePointSiteDrive, SharePointSiteDriveRow> dto2row() {
		return new Converter<SharePointSiteDrive, SharePointSiteDriveRow>() {
			@Override
			public SharePointSiteDriveRow convert(SharePointSiteDrive dto) {
				SharePointSiteDriveRow row = new SharePointSiteDriveRow();
				row.setExternalSiteId(dto.getSiteId());
				row.setExternalDriveId(dto.getDriveId());

				row.setDriveId(dto.getRowDriveId());

				return row;
			}
		};
	}

}
