package com.company.office365.sharepoint.gate.model.request.data.site;

import com.company.office365.sharepoint.pojo.SPContainer;

/**
 *
 * {@link SPSiteCreationRequestData} container.
 *
 */
@SuppressWarnings("serial")
public class SPSiteCreationRequestDataContainer extends SPContainer {

	/**
	 * Creator of {@link SPSiteCreationRequestDataContainer} instance.
	 * Also includes forming {@link SPSiteCreationRequestData} instance from given
	 * parameters by {@link SPSiteCreationRequestData#newEntity} method.
	 * 
	 * @param title new site title.
	 * @param url new site URL.
	 * @param locale new site locale.
	 * @param sharedByEmail if "true", sharing by e-mail is enabled for the new site.
	 * @param classification new site classification.
	 * @param description new site description.
	 * @param template new site template.
	 * @param siteDesignId new site design ID.
	 * @param owner new site owner.
	 * @param webTemplateExtensionId new site web template extension ID.
	 * @return {@link SPSiteCreationRequestDataContainer} instance.
	 */
	public static SPSiteCreationRequestDataContainer newEntity(String title, String url,
			Integer locale, boolean sharedByEmail, String classification, String description, 
			String template, String siteDesignId, String owner,
			String webTemplateExtensionId) {
		// The sub site container uses "parameters" instead, so the two wrappers are not
		// interchangeable.
		SPSiteCreationRequestDataContainer result = new SPSiteCreationRequestDataContainer();
		// The site data is nested under the single key "request", not merged into this object.
		// Renaming the key changes the shape of the serialized request.
		result.setAdditionalProperty("request", SPSiteCreationRequestData.
				newEntity(title, url, locale, sharedByEmail, classification, description, 
				template, siteDesignId, owner, webTemplateExtensionId));
		return result;
	}
}
