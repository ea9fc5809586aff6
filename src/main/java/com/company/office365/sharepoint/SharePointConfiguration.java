/*
 * Spring configuration that scans the sharepoint package for components and loads the sharepoint
 * properties file from the classpath. After the bean is built, it registers blob cleanup handlers
 * with the shared BlobCleanup registry, each tying a blob key to the row class given beside it.
 */
package com.company.office365.sharepoint;

import com.company.core.BlobCleanup;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan({"com.company.office365.sharepoint"})
@PropertySource({"classpath:com/company/office365/sharepoint/sharepoint.properties"})
public class SharePointConfiguration {

	// Runs after Spring constructs this bean, so handler registration is a side effect of loading
	// this configuration.
	@PostConstruct
	private void postConstruct() {
		registerBlobCleanupHandlers();
	}

	private void registerBlobCleanupHandlers() {
		// Three keys append "content.blob" to a prefix, while the image key uses its short prefix
		// alone. The first and last keys both map to SharePointListRow, and every call passes 0 as
		// the last argument.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_FIELDS.getPrefix() + "content.blob", SharePointListRow.class, 0);
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_ITEM_DRIVE_ITEM.getPrefix() + "content.blob", SharePointListItemDriveItemRow.class,0);
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT.getPrefix() + "content.blob", SharePointListItemAttachmentRow.class,0);
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT.getPrefix(), SharePointListRow.class, 0);
	}

}
