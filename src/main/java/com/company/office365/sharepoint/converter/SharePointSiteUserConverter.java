/*
 * Converts SharePoint site users between DTO and row, copying every field one for one with no
 * trimming or JSON steps. Reading relies on the DTO setters returning a value the next setter can
 * be called on, so the mapping after setId is one chain. Writing uses plain setters. Row accessors
 * with a doubled prefix pair with shorter DTO names, for example isIsHiddenInUI with
 * setHiddenInUI.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteUserConverter extends AbstractConverter<SharePointSiteUser, SharePointSiteUserRow> {

	@Override
	protected Converter<SharePointSiteUserRow, SharePointSiteUser> row2dto() {
		return new Converter<SharePointSiteUserRow, SharePointSiteUser>() {
			@Override
			public SharePointSiteUser convert(SharePointSiteUserRow source) {
				SharePointSiteUser sharePointSiteUser = new SharePointSiteUser();
				// setId stands apart from the chain, and the value returned is whatever the last
				// setter, setParentId, returns.
				sharePointSiteUser.setId(source.getExternalId());
				return sharePointSiteUser
						.setEmail(source.getEmail())
						.setHiddenInUI(source.isIsHiddenInUI())
						.setSiteAdmin(source.isIsSiteAdmin())
						.setLoginName(source.getLoginName())
						.setPrincipalType(source.getPrincipalType())
						.setTitle(source.getTitle())
						.setUserId(source.isUserId())
						.setNameId(source.getNameId())
						.setNameIdIssuer(source.getNameIdIssuer())
						.setEmailAuthenticationGuestUser(source.isIsEmailAuthenticationGuestUser())
						.setShareByEmailGuestUser(source.isIsShareByEmailGuestUser())
						.setExpiration(source.getExpiration())
						.setUserPrincipalName(source.getUserPrincipalName())
						.setParentId(source.getParentId());
			}
		};
	}

	@Override
	protected Converter<SharePointSiteUser, SharePointSiteUserRow> dto2row() {
		return new Converter<SharePointSiteUser, SharePointSiteUserRow>() {
			@Override
			public SharePointSiteUserRow convert(SharePointSiteUser source) {
				// Unlike the other converters, the external id is set after the email, but the
				// order of these setters does not affect the result.
				SharePointSiteUserRow row = new SharePointSiteUserRow();
				row.setEmail(source.getEmail());
				row.setExternalId(source.getId());
				row.setIsHiddenInUI(source.isHiddenInUI());
				row.setIsSiteAdmin(source.isSiteAdmin());
				row.setLoginName(source.getLoginName());
				row.setPrincipalType(source.getPrincipalType());
				row.setTitle(source.getTitle());
				// The row keeps userId as a flag, which the DTO reports through hasUserId here and
				// receives through setUserId on read.
				row.setUserId(source.hasUserId());
				row.setNameId(source.getNameId());
				row.setNameIdIssuer(source.getNameIdIssuer());
				row.setIsEmailAuthenticationGuestUser(source.isEmailAuthenticationGuestUser());
				row.setIsShareByEmailGuestUser(source.isShareByEmailGuestUser());
				row.setExpiration(source.getExpiration());
				row.setUserPrincipalName(source.getUserPrincipalName());
				row.setParentId(source.getParentId());
				return row;
			}
		};
	}

}
