package com.company.office365.sharepoint.gate.model.request.data.subsite;

import com.company.office365.sharepoint.pojo.SPContainer;

/**
 *
 * SharePoint Sub Site creation request data.
 *
 */
@SuppressWarnings("serial")
public class SPSubSiteCreationRequestDataContainer extends SPContainer {

	/**
	 * Creator of {@link SPSubSiteCreationRequestDataContainer} instance.
	 * Also includes forming {@link SPSubSiteCreationRequestData} instance from given
	 * parameters by {@link SPSubSiteCreationRequestData#newEntity} method.
	 * 
	 * @param url sub site URL.
	 * @param title sub site title.
	 * @param description sub site description.
	 * @param language sub site language ID.
	 * @param webTemplate sub site web template.
	 * @param uniquePermissions if "true" sub site will have unique permissions,
	 * otherwise permissions will be inherited from parent site.
	 * @return {@link SPSubSiteCreationRequestDataContainer} instance.
	 */
	public static SPSubSiteCreationRequestDataContainer newEntity(String url, String title,
			String description, Integer language, String webTemplate, boolean uniquePermissions) {
		SPSubSiteCreationRequestDataContainer result 
				= new SPSubSiteCreationRequestDataContainer();
		// Sub site data sits under "parameters", unlike the site container's "request". The key
		// must match the other side of the call.
		result.setAdditionalProperty("parameters", SPSubSiteCreationRequestData.
				newEntity(url, title, description, language, webTemplate, uniquePermissions));
		return result;
	}
}
