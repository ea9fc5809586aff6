package com.company.office365.sharepoint.gate.model.request.data.site;

import com.company.office365.sharepoint.pojo.SPContainer;

/**
 *
 * SharePoint Site creation request data.
 *
 */
@SuppressWarnings("serial")
public class SPSiteCreationRequestData extends SPContainer {

	/**
	 * Creator of {@link SPSiteCreationRequestData} instance.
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
	 * @return {@link SPSiteCreationRequestData} instance.
	 */
	public static SPSiteCreationRequestData newEntity(String title, String url,
			Integer locale, boolean sharedByEmail, String classification, String description, 
			String template, String siteDesignId, String owner,
			String webTemplateExtensionId) {
		// Keys are the property names written into the request and must stay as they are. Some
		// differ from the parameter names, e.g. locale goes out as Lcid.
		SPSiteCreationRequestData entity = new SPSiteCreationRequestData();
		entity.setAdditionalProperty("Title", title);
		entity.setAdditionalProperty("Url", url);
		entity.setAdditionalProperty("Lcid", locale);
		// sharedByEmail is a primitive, so ShareByEmailEnabled is never null and goes out as false
		// when not requested. The other values may be null.
		entity.setAdditionalProperty("ShareByEmailEnabled", sharedByEmail);
		entity.setAdditionalProperty("Classification", classification);
		entity.setAdditionalProperty("Description", description);
		entity.setAdditionalProperty("WebTemplate", template);
		entity.setAdditionalProperty("SiteDesignId", siteDesignId);
		entity.setAdditionalProperty("Owner", owner);
		entity.setAdditionalProperty("WebTemplateExtensionId", webTemplateExtensionId);
		return entity;
	}
}
