/*
 * Looks up a site by ID in the session factory's cache first and falls back to the site gate. A
 * site found there is wrapped, converted into a row by the conversion service and cached under the
 * same ID, so later lookups in that session reuse it. A site the gate cannot find raises a
 * not-found CommonException.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.handler.AbstractHandler;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

public class ObtainSiteHandler<S extends SharePointSessionFactory<?, ?>>
	extends AbstractHandler<SharePointSiteRow, S> {

	private final String siteId;

	/**
	 * Normalized once here, so the cache key and the gate call use the same ID.
	 */
	public ObtainSiteHandler(String siteId) { this.siteId = StringUtils.correctSpace(siteId); }

	@Override
	protected SharePointSiteRow doHandle() {
		SharePointSiteRow sharePointSiteRow = (SharePointSiteRow) getSessionFactory().peekCachedValue(siteId);
		if (Objects.isNull(sharePointSiteRow)) {
			Site site = getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteId);
			// Throws before anything is cached, so the next call for this ID asks the gate again.
			if (Objects.isNull(site)) { throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
				.setMessage("Site by ID \"%s\" not found.", siteId).setCode(ExceptionCode.RESOURCE_NOT_FOUND).build(); }
			SharePointSite sharePointSite = new SharePointSite(site);
			sharePointSiteRow = ApplicationContextProvider.getConversionService().convert(sharePointSite, SharePointSiteRow.class);
			getSessionFactory().putCachedValue(siteId, sharePointSiteRow);
		}
		return sharePointSiteRow;
	}
}
