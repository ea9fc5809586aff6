package com.company.office365.sharepoint.gate.model.request.data.subsite;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;

/**
 * 
 * Data part of {@link SPSubSiteCreationRequestDataContainer}
 *
 */
@SuppressWarnings("serial")
public class SPSubSiteCreationRequestData extends SPContainer {

	/**
	 * Creator of {@link SPSubSiteCreationRequestData} instance.
	 * @param url sub site URL.
	 * @param title sub site title.
	 * @param description sub site description.
	 * @param language sub site language ID.
	 * @param webTemplate sub site web template.
	 * @param uniquePermissions if "true" sub site will have unique permissions,
	 * otherwise permissions will be inherited from parent site.
	 * @return {@link SPSubSiteCreationRequestData} instance.
	 */
	public static SPSubSiteCreationRequestData newEntity(String url, String title,
			String description, Integer language, String webTemplate, boolean uniquePermissions) {
		// __metadata carries the SharePoint REST type name SP.WebInfoCreationInformation beside
		// the data fields. The type string must match exactly.
		SPMetadata metadata = new SPMetadata();
		metadata.setType("SP.WebInfoCreationInformation");
		SPSubSiteCreationRequestData result = new SPSubSiteCreationRequestData();
		result.setAdditionalProperty("__metadata", metadata);
		result.setAdditionalProperty("Url", url);
		result.setAdditionalProperty("Title", title);
		result.setAdditionalProperty("Description", description);
		// language is an Integer and is stored as given, null included. UseUniquePermissions comes
		// from a primitive and is never null.
		result.setAdditionalProperty("Language", language);
		result.setAdditionalProperty("WebTemplate", webTemplate);
		result.setAdditionalProperty("UseUniquePermissions", uniquePermissions);
		return result;
	}
}
