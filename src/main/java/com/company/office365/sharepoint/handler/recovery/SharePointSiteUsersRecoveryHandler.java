package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.PasswordProfile;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.sharepoint.dao.SharePointSiteUserDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.user.SPLogonName;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SharePoint site users recovery
 */
@Component
@Scope("prototype")
public class SharePointSiteUsersRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * siteWebUrl is the recovery site URL used for every SharePoint API call. savedSiteId is the
     * leaf id of the saved site and is used only to find saved user rows. Prototype scope keeps
     * this per-site state to one instance.
     */
    private String siteWebUrl;
    private String savedSiteId;

    /**
     * Call this before any other method. The base init runs first so that getSessionFactory() is
     * set for the lookups below.
     */
    public void init(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final String siteWebUrl,
            final String siteExternalId
    ) {
        init(sessionFactory);
        this.siteWebUrl = siteWebUrl;
        this.savedSiteId = SharePointUtils.getLeafPathItemId(siteExternalId);
    }

    private String getSiteWebUrl() {
        return siteWebUrl;
    }

    private String getSavedSiteId() {
        return savedSiteId;
    }

    /**
     * Get user to recovery
     * @param userEid user external id from saved items, not from recovery site
     * @return user object if exists
     */
    public SPUser recoveryUser(final String userEid) {
        // get saved site user
        SharePointSiteUser siteUser = getSavedSiteUser(userEid);
        if (Objects.isNull(siteUser)) {
            return null;
        }

        SPUser spUser;

        // try to find user in recovery site
        spUser = getSPUserByUPN(siteUser.getUserPrincipalName());
        // Lookup order is: the saved UPN, then the saved nickname with each domain seen in the
        // recovery site's login names, then a UPN built from the site host. The first match wins.
        if (Objects.isNull(spUser)) {
            // get all site users from recovery site
            String userJson = getSessionFactory()
                    .getGateFactory().getSharePointApiGate().getSiteUsers(siteWebUrl);
            List<SPUser> spUserList = JsonMapper.toSPUserList(userJson);
            if (Objects.nonNull(spUserList) && !spUserList.isEmpty()) {
                // get domains which exists in site users
                List<String> domains = spUserList.stream()
                        .filter(el -> el.getLoginName().contains("@"))
                        .map(el -> el.getLoginName().substring(el.getLoginName().lastIndexOf("@") + 1))
                        .distinct()
                        .toList();

                if (!domains.isEmpty()) {
                    // get user nickname from saved site user
                    String nickName = getNickName(siteUser.getUserPrincipalName());

                    // find user with nickname and any domain from domains
                    for (String domain : domains) {
                        final String userPrincipalName = nickName + "@" + domain;
                        spUser = getSPUserByUPN(userPrincipalName);
                        if (Objects.nonNull(spUser)) {
                            // user found
                            break;
                        }
                    }
                }
            }

            // Reached both when the site gave no domains and when no domain matched.
            if (Objects.isNull(spUser)) {
                // user not found by saved UPN or by nickname with site domains:
                // generate user principal name (UPN) from site url and saved site user nickname
                // and find a user with the generated value

                String userPrincipalName = generateUserPrincipalName(siteUser.getUserPrincipalName());
                spUser = getSPUserByUPN(userPrincipalName);
            }
        }

        // Null when every lookup missed. No user is created on this path.
        return spUser;
    }

    public String getLogonName(final String userEid) {
        // get saved site user
        SharePointSiteUser siteUser = getSavedSiteUser(userEid);
        if (Objects.isNull(siteUser)) {
            return null;
        }

        // build claims logon name from saved user principal name
        String userPrincipalName = siteUser.getUserPrincipalName();
        return String.format("i:0#.f|membership|%s", userPrincipalName);
    }

    private SPUser createSPUser(
            final SharePointSiteUser siteUser,
            final String generatedUPN
    ) {
        // create MS Graph user
        User msGraphUser = null;
        // Any Throwable from the lookup is logged and treated as "not found", so a failed lookup
        // leads to a create attempt.
        try {
            msGraphUser = getMsGraphUser(generatedUPN);
        } catch (Throwable t) {
            getSessionFactory().debug(t.getMessage());
            getSessionFactory().warn("User '" + generatedUPN + "' not found.");
        }

        // if user not found in MS Graph with generated UPN, create it
        if (Objects.isNull(msGraphUser)) {
            msGraphUser = createMsGraphUser(siteUser, generatedUPN);
        }

        // add MS Graph user to site
        return addUserToSite(msGraphUser.getUserPrincipalName());
    }

    /**
     * Posts a new enabled account to the Graph "users" collection. The mail nickname is the UPN
     * local part, and a password change is forced at the first sign-in.
     */
    private User createMsGraphUser(
            final SharePointSiteUser siteUser,
            final String userPrincipalName
    ) {
        // initialize new msGraphUser instance
        User user = new User();

        // set properties
        user.setAccountEnabled(true);
        user.setDisplayName(siteUser.getTitle());
        user.setMailNickname(getNickName(userPrincipalName));
        user.setUserPrincipalName(userPrincipalName);

        // set password profile, default password
        PasswordProfile passwordProfile = new PasswordProfile();
        passwordProfile.setForceChangePasswordNextSignIn(true);
        passwordProfile.setPassword("<DEFAULT_PASSWORD>");
        user.setPasswordProfile(passwordProfile);

        // create msUser
        GateCriteria criteria = Office365Util.createCriteriaV1("users")
                .setBody(user, BodyFormat.OBJECT);

        return getSessionFactory().getGateFactory()
                .getUserGate().create(criteria);
    }

    private User getMsGraphUser(final String userPrincipalName) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userPrincipalName));
        return getSessionFactory().getGateFactory()
                .getUserGate().get(criteria);
    }

    /**
     * Generates UPN from the nickname of the given UPN and the tenant domain of the site host.
     * @param userPrincipalName UPN to generate from
     * @return generated UPN
     */
    private String generateUserPrincipalName(final String userPrincipalName) {
        String generatedUserPrincipalName = null;

        String nickName = getNickName(userPrincipalName);
        if (Objects.nonNull(nickName)) {
            URL siteUrl = getSiteUrl();
            if (Objects.nonNull(siteUrl)) {
                String host = siteUrl.getHost()
                        .replace("sharepoint.com", "onmicrosoft.com");
                host = host.replace("-my.", ".");
                generatedUserPrincipalName = nickName + "@" + host;
            }
        }

        return generatedUserPrincipalName;
    }

    private URL getSiteUrl() {
        // A malformed URL is logged and yields null instead of throwing.
        try {
            return new URL(getSiteWebUrl());
        } catch (MalformedURLException e) {
            getSessionFactory().error(e.getMessage(), e);
        }

        return null;
    }

    private String getNickName(final String userPrincipalName) {
        return Objects.nonNull(userPrincipalName) ? userPrincipalName.split("@")[0] : null;
    }

    private SPUser getSPUserByUPN(final String userPrincipalName) {
        // Same claims format as getLogonName. recoveryUser treats a null result as "not found".
        String logonName = String.format("i:0#.f|membership|%s", userPrincipalName);

        return JsonMapper.toSPSiteUser(getSessionFactory().getGateFactory()
                .getSharePointApiGate().getsSiteUserByLoginName(getSiteWebUrl(), logonName));
    }

    private SPUser addUserToSite(final String userPrincipalName) {
        // ensureUser adds the user to the site from the logon-name payload and returns the
        // resulting site user.
        String jsonData = JsonMapper.toString(SPLogonName.newEntity(userPrincipalName));
        return JsonMapper.toSPSiteUser(getSessionFactory().getGateFactory()
                .getSharePointApiGate().ensureUser(getSiteWebUrl(), jsonData));
    }

    private SharePointSiteUser getSavedSiteUser(final String userEid) {
        // The saved row is keyed by saved site id, user external id and the current pointRow id.
        // Callers treat a null result as "no saved user".
        SharePointSiteUserRow userRow = SharePointSiteUserRow.me();
        userRow.setParentId(getSavedSiteId());
        userRow.setExternalId(userEid);
        userRow.setPointId(pointRow.getId());

        userRow = getSharePointSiteUserDao().get(userRow);
        return ApplicationContextProvider.getConversionService()
                .convert(userRow, SharePointSiteUser.class);
    }

    private SharePointSiteUserDao getSharePointSiteUserDao() {
        return getSessionFactory().getDaoFactory()
                .getSharePointSiteUserDao();
    }
}
