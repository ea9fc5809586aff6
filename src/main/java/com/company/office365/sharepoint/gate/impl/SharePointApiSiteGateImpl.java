/*
 * Creates SharePoint sites and sub sites through REST POST calls and fetches site info under retry
 * rules. createSite fills in a default or substitute for each missing or unsupported parameter,
 * warning about each change, then serializes the request to JSON and posts it. It parses the
 * creation status from the response and returns either the new site id or the mapped failure
 * status. createSubSite defaults the language, replaces empty or personal-site templates, posts to
 * the parent web and returns the id from the response. getSiteInfoAsString hands the read to the
 * base class's repeating-action handler and returns null when every attempt fails.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.error.handler.RepetitionType;
import com.company.office365.sharepoint.gate.SharePointApiSiteGate;
import com.company.office365.sharepoint.gate.data.SiteCreationResult;
import com.company.office365.sharepoint.gate.impl.data.SiteCreationStatus;
import com.company.office365.sharepoint.gate.model.request.data.site.SPSiteCreationRequestDataContainer;
import com.company.office365.sharepoint.gate.model.request.data.subsite.SPSubSiteCreationRequestDataContainer;
import com.company.office365.sharepoint.util.HttpUtils;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointApiSiteInfoParser;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;

import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The {@code SharePointApiSiteGateImpl} class is the {@link SharePointApiSiteGate SharePoint Site Management API
 * Gate} implementation
 * 
 */
@Component
@Scope("prototype")
public class SharePointApiSiteGateImpl extends BaseSharePointApiAuthorizationTokenHolderGate implements SharePointApiSiteGate {

    /**
     * The ten placeholders are filled positionally by logSiteCreationStart, so the argument order
     * there must match. The lcid and boolean slots use %s, which tolerates a null language.
     */
    private static final String MSG_START_TO_CREATE_SHARE_POINT_SITE =
            "Start to create SharePoint site with the following parameters: "
             + "sub site URL = \"%s\", title = \"%s\", description = \"%s\", Web template = \"%s\", lcid = %s, "
             + "owner = \"%s\", classification = \"%s\", site design id = \"%s\", web template extension id = \"%s\", "
             + "share by email enabled = %s ...";
    private static final String MSG_SHARE_POINT_SITE_HAS_BEEN_CREATED =
            "SharePoint site has been created with the following parameters: "
             + "site Web id = \"%s\", site URL = \"%s\", title = \"%s\", description = \"%s\", Web template = \"%s\", lcid = %s, "
             + "owner = \"%s\", classification = \"%s\", site design id = \"%s\", web template extension id = \"%s\", "
             + "share by email enabled = %s";
    /**
     * The leading %d receives the int site status, and the remaining ten %s slots follow the same
     * order as the start message.
     */
    private static final String MSG_CREATE_SHARE_POINT_SITE_CREATION_FAILURE =
            "Site creation status = %d: It is impossible to create SharePoint site with the following parameters: "
             + "sub site URL = \"%s\", title = \"%s\", description = \"%s\", Web template = \"%s\", lcid = %s, "
             + "owner = \"%s\", classification = \"%s\", site design id = \"%s\", web template extension id = \"%s\", "
             + "share by email enabled = %s";
    /**
     * Filled by logSubSiteCreationStart, with the parent and sub site URLs joined into the single
     * URL slot.
     */
    private static final String MSG_START_TO_CREATE_SHARE_POINT_SUB_SITE =
            "Start to create SharePoint sub site with the following parameters: "
             + "sub site URL = \"%s\", title = \"%s\", description = \"%s\", Web template = \"%s\", language = %s, "
             + "use unique permissions = %s ...";
    private static final String MSG_SHARE_POINT_SUB_SITE_HAS_BEEN_CREATED =
            "SharePoint sub site has been created with the following parameters: "
             + "site Web id = \"%s\", sub site URL = \"%s\", title = \"%s\", description = \"%s\", Web template = \"%s\", language = %s";
    /**
     * Logged before the request is made, so it appears for every call whether or not the info is
     * finally obtained.
     */
    private static final String MSG_GETTING_ADDITIONAL_SITE_INFO =
            "Getting additional site info for site URL = \"%s\"...";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_GET_ADDITIONAL_SITE_INFO =
            "It is impossible to get additional site info for site URL = \"%s\"...";
    private static final String MSG_ADDITIONAL_SITE_INFO_HAS_BEEN_GOT =
            "Additional site info for site URL = \"%s\" has been got: \"%s\"";

    /**
     * Used both for site templates and for sub site template substitution, and always logged at
     * warn level.
     */
    private static final String MSG_SITE_WEB_TEMPLATE_HAS_BEEN_CHANGED =
            "Site web template \"%s\" has been changed to site web template substitution \"%s\"";
    /**
     * Both slots use %d, and a null Integer is printed as "null". An omitted language therefore
     * logs Language "null" has been changed to language substitution "1033".
     */
    private static final String MSG_LANGUAGE_HAS_BEEN_CHANGED = "Language \"%d\" has been changed to language substitution \"%d\"";
    private static final String MSG_CLASSIFICATION_HAS_BEEN_CHANGED =
            "Classification \"%s\" has been changed to classification substitution \"%s\"";
    private static final String MSG_SITE_DESIGN_ID_HAS_BEEN_CHANGED =
            "Site design id \"%s\" has been changed to site design id substitution \"%s\"";
    private static final String MSG_WEB_TEMPLATE_EXTENSION_ID_HAS_BEEN_CHANGED =
            "Web template extension id \"%s\" has been changed to web template extension id substitution \"%s\"";

    private static final int LANGUAGE_ENGLISH = 1033;

    /**
     * Used by createSite and createSubSite whenever the caller passes a null language.
     */
    private static final int SHARE_POINT_SITE_DEFAULT_LANGUAGE = LANGUAGE_ENGLISH;
    /**
     * An empty or null classification becomes null. Input "" is sent as null and logs a warning
     * because "" differs from null. Input null stays null and logs nothing.
     */
    private static final String SHARE_POINT_SITE_DEFAULT_CLASSIFICATION = null;
    /**
     * Only this exact, case-sensitive template value survives createSite unchanged. Every other
     * non-empty value is replaced by the default team template.
     */
    private static final String SHARE_POINT_SITE_WEB_TEMPLATE_COMMUNICATION_SITE = "SITEPAGEPUBLISHING#0";
    private static final String SHARE_POINT_SITE_WEB_TEMPLATE_NON_GROUP_ASSOCIATED_TEAM_SITE = "STS#3";
    /**
     * Used for empty templates in createSite. Because clarifySiteWebTemplate maps every
     * non-matching value to the same constant, createSite can only ever send one of two templates.
     */
    private static final String SHARE_POINT_SITE_DEFAULT_WEB_TEMPLATE = SHARE_POINT_SITE_WEB_TEMPLATE_NON_GROUP_ASSOCIATED_TEAM_SITE;
    /**
     * Used only for sub sites, as the replacement for empty or personal-site templates.
     */
    private static final String SHARE_POINT_SITE_WEB_TEMPLATE_TEAM_SITE = "STS#0";
    private static final String SHARE_POINT_SITE_SITE_DESIGN_ID_SHOWCASE = "6142d2a0-63a5-4ba0-aede-d9fefca2c767";
    /**
     * Sent whenever the caller passes no site design id.
     */
    private static final String SHARE_POINT_SITE_DEFAULT_SITE_DESIGN_ID = SHARE_POINT_SITE_SITE_DESIGN_ID_SHOWCASE;
    /**
     * Sent whenever the caller passes no web template extension id.
     */
    private static final String SHARE_POINT_SITE_DEFAULT_WEB_TEMPLATE_EXTENSION_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * The placeholder takes whatever HttpUtils.extractProtocolAndAuthorityFromUrl returns for the
     * requested site URL, not the full site URL.
     */
    private static final String URL_CREATE_SHARE_POINT_SITE = "%s/_api/SPSiteManager/create";
    /**
     * The placeholder takes the full parent site URL, so the call is made against the parent web
     * itself.
     */
    private static final String URL_CREATE_SHARE_POINT_SUB_SITE = "%s/_api/web/webinfos/add";

    /**
     * Return the {@link SharePointApiSiteGate#getSiteInfoAsString(String) site info as string} with a repetition rules
     * provided with the processing {@link BaseSharePointApiAuthorizationTokenHolderGate Gate} functionality
     */
    @Override
    public String getSiteInfoAsString(final String siteWebUrl) {
        // CHECKSTYLE:OFF: MagicNumber
        getSessionFactory().info(String.format(MSG_GETTING_ADDITIONAL_SITE_INFO, siteWebUrl));
        // Success is tracked with a flag rather than a null check, so a successful call that
        // yields null is still logged as obtained.
        boolean siteInfoHasBeenGot = false;
        String siteInfo = null;
        try {
            // The base class runs the request and calls checkSiteInfoGettingRepetition after each
            // failure to decide whether and how to try again.
            siteInfo = getHandlingRepeatingActionError(SharePointUtils.getSiteInfoUrl(siteWebUrl),
                    this::checkSiteInfoGettingRepetition);
            siteInfoHasBeenGot = true;
        } catch (Throwable t) {
            // Throwable is caught, Errors included, so this method never throws for a failed read.
            // Callers must handle the null return instead.
            getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_GET_ADDITIONAL_SITE_INFO,
                    siteWebUrl), t);
        }
        // Skipped after a failure so the success message never follows an error entry.
        if (siteInfoHasBeenGot) {
            getSessionFactory().info(String.format(MSG_ADDITIONAL_SITE_INFO_HAS_BEEN_GOT, siteWebUrl,
                    siteInfo));
        }
        // This is null when the read failed.
        return siteInfo;
        // CHECKSTYLE:ON
    }

    /**
     * Return the {@link RepetitionType repetition type} for {@link SharePointApiSiteGateImpl#getSiteInfoAsString(String)
     * site info getting}
     * 
     * @param throwable
     *            Throwable
     * @param attemptNumber
     *            Integer
     * @return RepetitionType
     */
    // CHECKSTYLE:OFF: MagicNumber
    private RepetitionType checkSiteInfoGettingRepetition(final Throwable throwable, final Integer attemptNumber) {
        // Any error other than forbidden or unauthorized falls through to this value on the first
        // failure.
        RepetitionType repetitionType = RepetitionType.DO_NOT_REPEAT;
        if (isRepeatableSiteInfoGetting(throwable)) {
            // With a forbidden or unauthorized error, attempts 1–20 yield REPEAT_SPECIFIC_TIMES
            // and attempts 21–30 yield REFRESH_AUTHENTICATION_TOKEN. From attempt 31 on, the
            // result stays DO_NOT_REPEAT. For example, attempt 25 with a forbidden error asks for
            // a token refresh.
            if (attemptNumber <= 20) {
                repetitionType = RepetitionType.REPEAT_SPECIFIC_TIMES;
            } else if (attemptNumber <= 30) {
                repetitionType = RepetitionType.REFRESH_AUTHENTICATION_TOKEN;
            }
        }
        return repetitionType;
    }

    /**
     * Only the forbidden and unauthorized service exceptions recognised by SharePointUtils count
     * as repeatable.
     */
    private boolean isRepeatableSiteInfoGetting(final Throwable throwable) {
        return SharePointUtils.isSharePointOnlineServiceExceptionForbidden(throwable)
                || SharePointUtils.isSharePointOnlineServiceExceptionUnauthorized(throwable);
    }
    // CHECKSTYLE:ON

    /*
     * Gate methods
     */

    /**
     * Create site with the given parameters
     */
    @Override
    public SiteCreationResult createSite(final String url, final String title, final String description, final String webTemplate,
            final Integer language, final String owner, final String classification, final String siteDesignId,
            final String webTemplateExtensionId, final boolean shareByEmailEnabled) {
        // An empty template becomes the default, "SITEPAGEPUBLISHING#0" is kept, and any other
        // value, such as "STS#0", becomes "STS#3".
        String clarifiedWebTemplate = webTemplate;
        if (StringUtils.isEmpty(clarifiedWebTemplate)) {
            clarifiedWebTemplate = getDefaultWebTemplate();
        } else {
            clarifiedWebTemplate = clarifySiteWebTemplate(webTemplate);
        }
        // Runs for both branches. It warns only when the sent template differs from the input, so
        // a null or empty input, or "STS#0", is logged while "STS#3" passes silently.
        logSiteWebTemplateSubstitution(webTemplate, clarifiedWebTemplate);
        Integer clarifiedLanguage = language;
        // Only null triggers the default, and every non-null language is sent as given.
        if (Objects.isNull(clarifiedLanguage)) {
            clarifiedLanguage = getDefaultLanguage();
            logLanguageSubstitution(language, clarifiedLanguage);
        }
        String clarifiedClassification = classification;
        // An empty classification maps to the null default, so the request carries null for both
        // empty and missing values.
        if (StringUtils.isEmpty(clarifiedClassification)) {
            clarifiedClassification = getDefaultClassification();
            logClassificationSubstitution(classification, clarifiedClassification);
        }
        String clarifiedSiteDesignId = siteDesignId;
        // Both null and empty inputs are replaced, and the warning shows which of the two was
        // received.
        if (StringUtils.isEmpty(clarifiedSiteDesignId)) {
            clarifiedSiteDesignId = getDefaultSiteDesignId();
            logSiteDesignIdSubstitution(siteDesignId, clarifiedSiteDesignId);
        }
        String clarifiedWebTemplateExtensionId = webTemplateExtensionId;
        if (StringUtils.isEmpty(clarifiedWebTemplateExtensionId)) {
            clarifiedWebTemplateExtensionId = getDefaultWebTemplateExtensionID();
            logWebTemplateExtensionIdSubstitution(webTemplateExtensionId, clarifiedWebTemplateExtensionId);
        }
        // Logs the values actually sent, after all substitutions, not the caller's raw arguments.
        logSiteCreationStart(url, title, description, clarifiedWebTemplate, clarifiedLanguage, owner, clarifiedClassification,
                clarifiedSiteDesignId, clarifiedWebTemplateExtensionId, shareByEmailEnabled);
        // The first argument is the caller's site URL, while the endpoint is derived from it. The
        // request JSON is built from the clarified values only.
        String siteInfo = postJsonMaskedByRuntimeException(
                url,
                String.format(URL_CREATE_SHARE_POINT_SITE, HttpUtils.extractProtocolAndAuthorityFromUrl(url)),
                getCreateSharePointSiteRequest(url, title, description, clarifiedWebTemplate, clarifiedLanguage, owner,
                        clarifiedClassification, clarifiedSiteDesignId, clarifiedWebTemplateExtensionId, shareByEmailEnabled)
                );
        // The status is read from the raw response text, and the same text is parsed again for the
        // id and URL on success.
        final int siteStatus = SharePointApiSiteInfoParser.getSharePointSiteCreationSiteStatus(siteInfo);
        final SiteCreationResult siteCreationResult;
        // Site status 2 means the site has been created
        if (siteStatus == SharePointUtils.SITE_CREATION_STATUS_GOOD) {
            logSiteCreationFinish(siteInfo, title, description, clarifiedWebTemplate, clarifiedLanguage, owner,
                    clarifiedClassification, clarifiedSiteDesignId, clarifiedWebTemplateExtensionId, shareByEmailEnabled);
            // On success the result carries the site id parsed from the response, not anything
            // from the input.
            siteCreationResult = new SiteCreationResult(SharePointApiSiteInfoParser.getSharePointSiteCreationSiteId(siteInfo));
        } else {
            logSiteCreationFailure(url, title, description, clarifiedWebTemplate, clarifiedLanguage, owner, clarifiedClassification,
                    clarifiedSiteDesignId, clarifiedWebTemplateExtensionId, shareByEmailEnabled, siteStatus);
            // Any non-good status, unknown ones included, is translated by SiteCreationStatus, and
            // no site id is set on this path.
            siteCreationResult = new SiteCreationResult(SiteCreationStatus.siteStatusToSiteCreationStatus(siteStatus));
        }
        return siteCreationResult;
    }

    private String getDefaultWebTemplate() {
        return SHARE_POINT_SITE_DEFAULT_WEB_TEMPLATE;
    }

    /**
     * The comparison is exact and case-sensitive, so a lower-case "sitepagepublishing#0" is
     * replaced by the team template.
     */
    private String clarifySiteWebTemplate(final String webTemplate) {
        return isCommunicationSiteAssumption(webTemplate) ? SHARE_POINT_SITE_WEB_TEMPLATE_COMMUNICATION_SITE
                : SHARE_POINT_SITE_WEB_TEMPLATE_NON_GROUP_ASSOCIATED_TEAM_SITE;
    }

    /**
     * Uses Objects.equals so that null inputs compare without failing. A warning is written only
     * when the value really changed.
     */
    private void logSiteWebTemplateSubstitution(final String webTemplate, final String webTemplateSubstitution) {
        if (!Objects.equals(webTemplate, webTemplateSubstitution)) {
            getSessionFactory().warn(String.format(MSG_SITE_WEB_TEMPLATE_HAS_BEEN_CHANGED, webTemplate,
                    webTemplateSubstitution));
        }
    }

    /**
     * Called only after a null language was defaulted, so in practice it always warns.
     */
    private void logLanguageSubstitution(final Integer language, final Integer languageSubstitution) {
        if (!Objects.equals(language, languageSubstitution)) {
            getSessionFactory().warn(String.format(MSG_LANGUAGE_HAS_BEEN_CHANGED, language,
                    languageSubstitution));
        }
    }

    /**
     * Called only for an empty or null classification. A null input equals the null default, so
     * only an empty string produces a warning.
     */
    private void logClassificationSubstitution(final String classification, final String classificationSubstitution) {
        if (!Objects.equals(classification, classificationSubstitution)) {
            getSessionFactory().warn(String.format(MSG_CLASSIFICATION_HAS_BEEN_CHANGED, classification,
                    classificationSubstitution));
        }
    }

    private void logSiteDesignIdSubstitution(final String siteDesignId, final String siteDesignIdSubstitution) {
        if (!Objects.equals(siteDesignId, siteDesignIdSubstitution)) {
            getSessionFactory().warn(String.format(MSG_SITE_DESIGN_ID_HAS_BEEN_CHANGED, siteDesignId,
                    siteDesignIdSubstitution));
        }
    }

    private void logWebTemplateExtensionIdSubstitution(final String webTemplateExtensionId,
            final String webTemplateExtensionIdSubstitution) {
        if (!Objects.equals(webTemplateExtensionId, webTemplateExtensionIdSubstitution)) {
            getSessionFactory().warn(String.format(MSG_WEB_TEMPLATE_EXTENSION_ID_HAS_BEEN_CHANGED,
                    webTemplateExtensionId, webTemplateExtensionIdSubstitution));
        }
    }

    /**
     * Decides which of the two templates createSite sends when the caller gives a non-empty one.
     */
    private boolean isCommunicationSiteAssumption(final String webTemplate) {
        return SHARE_POINT_SITE_WEB_TEMPLATE_COMMUNICATION_SITE.equals(webTemplate);
    }

    private Integer getDefaultLanguage() {
        return SHARE_POINT_SITE_DEFAULT_LANGUAGE;
    }

    private String getDefaultClassification() {
        return SHARE_POINT_SITE_DEFAULT_CLASSIFICATION;
    }

    private String getDefaultSiteDesignId() {
        return SHARE_POINT_SITE_DEFAULT_SITE_DESIGN_ID;
    }

    private String getDefaultWebTemplateExtensionID() {
        return SHARE_POINT_SITE_DEFAULT_WEB_TEMPLATE_EXTENSION_ID;
    }

    /**
     * The url argument fills the message's sub site URL slot, and lcid is the clarified language.
     */
    private void logSiteCreationStart(final String url, final String title, final String description, final String webTemplate,
            final Integer lcid, final String owner, final String classification, final String siteDesignId,
            final String webTemplateExtensionId, final boolean shareByEmailEnabled) {
        getSessionFactory().info(String.format(MSG_START_TO_CREATE_SHARE_POINT_SITE, url, title,
                description, webTemplate, lcid, owner, classification, siteDesignId, webTemplateExtensionId, shareByEmailEnabled));
    }

    /**
     * SPSiteCreationRequestDataContainer.newEntity takes its arguments in a different order from
     * this method (title before url, lcid third), so edits must keep the mapping aligned.
     */
    private String getCreateSharePointSiteRequest(final String url, final String title, final String description,
            final String webTemplate, final Integer lcid, final String owner, final String classification,
            final String siteDesignId, final String webTemplateExtensionId, final boolean shareByEmailEnabled) {
        // CHECKSTYLE:OFF: RedundantModifier
        return JsonMapper.toStringWithoutExceptionSuppression(SPSiteCreationRequestDataContainer.newEntity(title, url, lcid,
                shareByEmailEnabled, classification, description, webTemplate, siteDesignId, owner, webTemplateExtensionId));
        // CHECKSTYLE:ON
    }

    /**
     * The logged id and URL come from the response, so they reflect what the service created
     * rather than what was requested.
     */
    private void logSiteCreationFinish(final String siteInfo, final String title, final String description, final String webTemplate,
            final Integer lcid, final String owner, final String classification, final String siteDesignId,
            final String webTemplateExtensionId, final boolean shareByEmailEnabled) {
        getSessionFactory().info(String.format(MSG_SHARE_POINT_SITE_HAS_BEEN_CREATED,
                SharePointApiSiteInfoParser.getSharePointSiteCreationSiteId(siteInfo),
                SharePointApiSiteInfoParser.getSharePointSiteCreationSiteUrl(siteInfo), title, description, webTemplate, lcid, owner,
                classification, siteDesignId, webTemplateExtensionId, shareByEmailEnabled));
    }

    /**
     * Logged at warn level rather than as an error, since the method still returns a result object
     * carrying the status.
     */
    private void logSiteCreationFailure(final String url, final String title, final String description, final String webTemplate,
            final Integer lcid, final String owner, final String classification, final String siteDesignId,
            final String webTemplateExtensionId, final boolean shareByEmailEnabled, final int siteStatus) {
        getSessionFactory().warn(String.format(MSG_CREATE_SHARE_POINT_SITE_CREATION_FAILURE, siteStatus,
                url, title, description, webTemplate, lcid, owner, classification, siteDesignId, webTemplateExtensionId,
                shareByEmailEnabled));
    }

    /**
     * Unlike createSite, this path checks no status in the response. It returns whatever id the
     * parser finds and does not clarify the template beyond getSubSiteWebTemplateSubstitution.
     */
    @Override
    public String createSubSite(final String parentSiteUrl, final String subSiteUrl, final String title, final String description,
            final String webTemplate, final Integer language, final boolean useUniquePermissions) {
        // Language handling matches createSite, with only null replaced by the default.
        Integer clarifiedLanguage = language;
        if (Objects.isNull(clarifiedLanguage)) {
            clarifiedLanguage = getDefaultLanguage();
            logLanguageSubstitution(language, clarifiedLanguage);
        }
        // The start message shows the caller's raw template, before substitution, so it may show
        // an empty value while the request carries "STS#0".
        logSubSiteCreationStart(parentSiteUrl, subSiteUrl, title, description, webTemplate, clarifiedLanguage, useUniquePermissions);
        // The parent site URL is passed both as the first argument and as the base of the
        // endpoint.
        final String siteInfo = postJsonMaskedByRuntimeException(
                parentSiteUrl,
                String.format(URL_CREATE_SHARE_POINT_SUB_SITE, parentSiteUrl),
                getCreateSharePointSubSiteRequest(subSiteUrl, title, description, getSubSiteWebTemplateSubstitution(webTemplate),
                        clarifiedLanguage, useUniquePermissions)
                );
        logSubSiteCreationFinish(parentSiteUrl, siteInfo);
        // The response text is parsed again here, separately from the map built in
        // logSubSiteCreationFinish.
        return SharePointApiSiteInfoParser.getSharePointSiteInfoId(siteInfo);
    }

    /**
     * Any non-empty template that SharePointUtils does not flag as personal is sent unchanged.
     */
    private String getSubSiteWebTemplateSubstitution(final String webTemplate) {
        String subSiteWebTemplateSubstitution = webTemplate;
        // An empty template or a personal-site template is replaced by "STS#0", and a warning
        // records the change.
        if (StringUtils.isEmpty(webTemplate) || SharePointUtils.isPersonalSiteWebTemplate(webTemplate)) {
            subSiteWebTemplateSubstitution = SHARE_POINT_SITE_WEB_TEMPLATE_TEAM_SITE;
            logSiteWebTemplateSubstitution(webTemplate, subSiteWebTemplateSubstitution);
        }
        return subSiteWebTemplateSubstitution;
    }

    /**
     * Joins the parent and sub site URLs so the log shows the full target address.
     */
    private void logSubSiteCreationStart(final String parentSiteUrl, final String subSiteUrl, final String title,
            final String description, final String webTemplate, final Integer language, final boolean useUniquePermissions) {
        getSessionFactory().info(String.format(MSG_START_TO_CREATE_SHARE_POINT_SUB_SITE,
                StringUtils.joinPath(parentSiteUrl, subSiteUrl), title, description, webTemplate, language, useUniquePermissions));
    }

    /**
     * Argument order for newEntity is sub site URL, title, description, language, template and
     * then the permissions flag, which differs from this method's order.
     */
    private String getCreateSharePointSubSiteRequest(final String subSiteUrl, final String title, final String description,
            final String webTemplate, final Integer language, final boolean useUniquePermissions) {
        // CHECKSTYLE:OFF: RedundantModifier
        return JsonMapper.toStringWithoutExceptionSuppression(SPSubSiteCreationRequestDataContainer.newEntity(subSiteUrl, title,
                description, language, webTemplate, useUniquePermissions));
        // CHECKSTYLE:ON
    }

    /**
     * Parses the response once into a map and reads every logged field from it.
     */
    private void logSubSiteCreationFinish(final String parentSiteUrl, final String siteInfo) {
        final Map<?, ?> sharePointSiteInfoMap = SharePointApiSiteInfoParser.getSharePointSiteInfoMap(siteInfo);
        // The logged URL joins the parent's protocol and authority with the server-relative URL
        // returned by the service, not the requested sub site URL.
        getSessionFactory().info(String.format(MSG_SHARE_POINT_SUB_SITE_HAS_BEEN_CREATED,
                SharePointApiSiteInfoParser.getSharePointSiteInfoId(sharePointSiteInfoMap),
                StringUtils.joinPath(SharePointUtils.getProtocolAndAuthorityFromUrl(parentSiteUrl),
                        SharePointApiSiteInfoParser.getSharePointSiteInfoServerRelativeUrl(sharePointSiteInfoMap)),
                SharePointApiSiteInfoParser.getSharePointSiteTitle(sharePointSiteInfoMap),
                SharePointApiSiteInfoParser.getSharePointSiteDescription(sharePointSiteInfoMap),
                SharePointApiSiteInfoParser.getSharePointSiteWebTemplateName(sharePointSiteInfoMap),
                SharePointApiSiteInfoParser.getSharePointSiteLanguage(sharePointSiteInfoMap)));
    }

}
