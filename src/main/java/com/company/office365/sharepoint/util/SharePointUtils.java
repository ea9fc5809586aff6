/*
 * Gathers the static helpers that a SharePoint protection workflow shares, with no mutable state
 * of its own beyond the shared GSON instance. Failure helpers search a Throwable for Graph,
 * SharePoint REST, SSL, socket or HTTP-connect exceptions and test their codes, status codes or
 * message text. Row-to-protobuf builders turn stored site, list, list item and document library
 * rows into JavaProtocol messages, with ids made from a type-name vid prefix plus a row id. Sizes
 * come from summing DAO values, and paths from walking parent sites. Graph list item helpers and
 * SharePoint REST URL builders send and fetch data through the SharePoint session, and attachment
 * downloads are streamed into file storage while session and list item sizes are updated.
 */
package com.company.office365.sharepoint.util;

import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_DOCUMENT_LIBRARY;
import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_DOCUMENT_LIBRARY_ITEM;
import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_LIST;
import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_LIST_ITEM;
import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_LIST_ITEM_DRIVE_ITEM;
import static com.company.office365.sharepoint.handler.SharePointSiteItemType.SHARE_POINT_SITE;
import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static java.lang.String.format;
import static java.lang.String.join;
import static java.util.Arrays.asList;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.data.XRequestDigest;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.handler.SharePointSiteItemType;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineHelper;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThrowableUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphFatalServiceException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.ListItem;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.TextColumn;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.HttpClients;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utility holder that cannot be instantiated; every member is static, and callers pass in the
 * session factory and point row, or the Graph helpers take the session from
 * SessionUtil.getSession().
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SharePointUtils {

    // Gson instances are thread-safe, so one shared instance can serve all callers;
    // getListItemFields builds its own Gson instead of using this one.
    public static final Gson GSON = new Gson();

    // Path segment that the REST URL patterns below join after the site web URL.
    public static final String SP_API_PATH = "_api";
    public static final String SP_WEB_PATH = "Web";

    // Formatted with the throwable's simple class name by logIgnorableError, so the log line names
    // the exception type while the stack trace is logged separately.
    private static final String MSG_THERE_IS_IGNORABLE_ERROR = "There is an ignorable error \"%s\":";
    // Formatted with the missing drive id when getDriveRow finds no row.
    private static final String MSG_INVALID_DRIVE_ID = "Invalid drive id \"%s\"!";
    // Logged as a warning, together with the IllegalArgumentException, when an item id's vid
    // prefix is not a SharePointSiteItemType constant.
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DIRECTLY_DETECT_SHARE_POINT_ITEM_TYPE = "It is impossible to directly detect SharePoint item type from \"%s\"";
    // Takes the content URL and the HTTP status as its two placeholders when an attachment
    // download ends with a status other than 200.
    private static final String MSG_CANNOT_RECEIVE_ATTACHMENT_CONTENT = "Cannot receive attachment content from \"%s\", response status code = \"%s\"";
    // isColumnDoesNotExistException requires this text and the next one to both appear in
    // SharePoint REST exception messages; either one alone is not enough.
    private static final String MSG_COLUMN = "Column";
    private static final String MSG_IT_MAY_HAVE_BEEN_DELETED_BY_ANOTHER_USER = "does not exist. It may have been deleted by another user";

    // Top-level key of the verbose JSON reply from the contextinfo endpoint; readXRequestDigest
    // reads d, then GetContextWebInformation, then the digest value and timeout.
    public static final String PARAM_NAME_D = "d";
    public static final String PARAM_NAME_RESULTS = "results";
    public static final String PARAM_NAME_GET_CONTEXT_WEB_INFORMATION = "GetContextWebInformation";
    public static final String PARAM_NAME_FORM_DIGEST_VALUE = "FormDigestValue";
    public static final String PARAM_NAME_FORM_DIGEST_TIMEOUT_SECONDS = "FormDigestTimeoutSeconds";
    public static final String PARAM_NAME_CREATE = "Create";
    public static final String PARAM_NAME_METADATA = "__metadata";
    // Keys looked up in the JSON map that readSiteOwnerInfoAsMap parses from stored site owner
    // info.
    public static final String PARAM_NAME_EMAIL = "email";
    public static final String PARAM_NAME_ID = "Id";
    // Lower-case key, unlike PARAM_NAME_ID, because owner info maps are read with this exact
    // spelling.
    public static final String PARAM_NAME_LOWERCASE_ID = "id";

    // Also the key formatLocation reads from a Location column's JSON to get its readable text.
    public static final String PARAM_NAME_DISPLAY_NAME = "displayName";
    public static final String PARAM_NAME_URL = "Url";
    public static final String PARAM_NAME_DESCRIPTION = "Description";
    public static final String PARAM_NAME_LANGUAGE = "Language";
    public static final String PARAM_NAME_WEB_TEMPLATE = "WebTemplate";
    public static final String PARAM_NAME_CONFIGURATION = "Configuration";
    public static final String PARAM_NAME_SERVER_RELATIVE_URL = "ServerRelativeUrl";
    public static final String PARAM_NAME_USE_UNIQUE_PERMISSIONS = "UseUniquePermissions";
    public static final String PARAM_NAME_PARAMETERS = "parameters";
    public static final String PARAM_NAME_LCID = "Lcid";
    public static final String PARAM_NAME_SHARE_BY_EMAIL_ENABLED = "ShareByEmailEnabled";
    public static final String PARAM_NAME_CLASSIFICATION = "Classification";
    public static final String PARAM_NAME_SITE_DESIGN_ID = "SiteDesignId";
    public static final String PARAM_NAME_OWNER = "Owner";
    public static final String PARAM_NAME_WEB_TEMPLATE_EXTENSION_ID = "WebTemplateExtensionId";

    public static final String PARAM_NAME_REQUEST = "request";
    public static final String PARAM_NAME_ATTACHMENT_FILES = "AttachmentFiles";

    public static final String PARAM_NAME_SITE_ID = "SiteId";
    public static final String PARAM_NAME_SITE_URL = "SiteUrl";
    public static final String PARAM_NAME_SITE_STATUS = "SiteStatus";

    public static final String PARAM_NAME_DEFERRED = "__deferred";
    public static final String PARAM_NAME_URI = "uri";

    // Path fragments appended to list item REST URLs; the ID variant has a placeholder for one
    // comment id.
    public static final String URL_FRAGMENT_COMMENTS = "Comments()";
    public static final String URL_FRAGMENT_COMMENTS_ID = "Comments('%s')";
    public static final String URL_FRAGMENT_VIEWS = "views";

    // Title is the first mandatory field that prepareRecoveredListItemFields renames when a
    // recovered suffix is needed.
    public static final String FIELD_NAME_TITLE = "Title";
    private static final String FIELD_NAME_FIRST_MANDATORY_FIELD = FIELD_NAME_TITLE;

    // Graph expand name used by getListItem; when column names are given, a select section is
    // appended to it.
    public static final String FIELD_NAME_DRIVE_ITEM = "driveItem";
    public static final String FIELD_NAME_FIELDS = "fields";
    public static final String FIELD_NAME_PARENT_ID = "ParentID";
    public static final String FIELD_NAME_PARENT_ID_ID = "ParentIDId";
    public static final String FIELD_NAME_ATTACHMENTS = "Attachments";
    // System field names that also appear in SYSTEM_FIELD_NAMES, so isSystemField treats them as
    // hidden.
    public static final String FIELD_NAME_O_DATA_ETAG = "@odata.etag";
    public static final String FIELD_NAME_META_INFO = "MetaInfo";
    public static final String FIELD_NAME_FILE_NAME = "FileName";
    public static final String FIELD_NAME_SERVER_RELATIVE_URL = "ServerRelativeUrl";
    // Graph returns a lookup or person column both as its plain name and as the name with this
    // suffix; getColumnLookupIdName, isColumnNameEqualToFieldName and the lookup removal in
    // getListItemFields all rely on this form.
    public static final String FIELD_NAME_SUFFIX_LOOKUP_ID = "LookupId";
    // Field names that the drill-down view adds from the row's own timestamps when no short column
    // with that internal name exists.
    public static final String FIELD_NAME_CREATED = "Created";
    public static final String FIELD_NAME_MODIFIED = "Modified";

    public static final int SITE_CREATION_STATUS_PLEASE_WAIT = 1;
    public static final int SITE_CREATION_STATUS_GOOD = 2;
    public static final int SITE_CREATION_STATUS_FATAL_ERROR = 3;

    // Build version that canExistSitePermission compares a point's version against.
    private static final String MINIMAL_BUILD_VERSION_SITE_PERMISSION = "11.1.0.92011";

    // Length caps of 255 characters for SharePoint item names, descriptions, web URLs and column
    // groups.
    public static final int MAX_SHARE_POINT_ITEM_NAME_LENGTH = 255;
    public static final int MAX_SHARE_POINT_ITEM_DISPLAY_NAME_LENGTH = 255;
    public static final int MAX_SHARE_POINT_ITEM_DESCRIPTION_LENGTH = 255;
    public static final int MAX_SHARE_POINT_ITEM_WEB_URL_LENGTH = 255;
    public static final int MAX_SHARE_POINT_COLUMN_GROUP_LENGTH = 255;

    // Every URL pattern built from this one takes the site web URL as its first placeholder; the
    // patterns after it add placeholders in the order they are joined.
    private static final String URL_PATTERN_SHARE_POINT_SITES = "%s";
    private static final String URL_PATTERN_SHARE_POINT_SITES__API = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT_SITES, SP_API_PATH));
    private static final String URL_PATTERN_SHARE_POINT_SITES__API_WEB = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT_SITES__API, "web"));
    // Takes the site web URL and the list title; the title must already have its single quotes
    // doubled, because it sits inside an OData string literal.
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT_SITES__API_WEB, "lists/GetByTitle('%s')"));
    // Takes the site web URL and the list GUID, so the list is addressed by id rather than by
    // title.
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_GUID = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT_SITES__API_WEB, "lists(guid'%s')"));
    // Takes site web URL, list title and list item id, in that order; the next pattern does the
    // same with a list GUID instead of a title.
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE, "items('%s')"));
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_GUID_ITEMS = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_GUID, "items('%s')"));
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS_ATTACHMENT_FILES = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS, "AttachmentFiles"));
    // Appends an expand of AttachmentFiles so that a single GET of the item also returns its
    // attachment entries.
    private static final String URL_PATTERN_ATTACHMENT_INFO = URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS + "?$expand=AttachmentFiles";
    private static final String URL_PATTERN_ATTACHMENT_INFO_GUID = URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_GUID_ITEMS + "?$expand=AttachmentFiles";
    // Four placeholders: site web URL, list title, item id and attachment file name, the last
    // encoded by encodeNameInUrl.
    private static final String URL_PATTERN_ADD_ATTACHMENT = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS_ATTACHMENT_FILES, "add(FileName='%s')"));
    // Appends the attachment file name as a key in parentheses, after the AttachmentFiles segment
    // of the item URL.
    private static final String URL_PATTERN_DEL_ATTACHMENT = URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS_ATTACHMENT_FILES + "('%s')";
    // Site-level contextinfo endpoint that getXRequestDigest posts to when it needs a request
    // digest.
    private static final String URL_PATTERN_GET_DIGEST = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT_SITES__API, "contextinfo"));

    // Site information is read from the web endpoint itself, so this pattern only takes the site
    // web URL.
    private static final String URL_PATTERN_SHARE_POINT__API_GET_SITE_INFO = URL_PATTERN_SHARE_POINT_SITES__API_WEB;

    // Comment URLs by list title and item id; the BY_UUID variant swaps the title for a list GUID,
    // and the ID variant adds a comment id.
    private static final String URL_PATTERN_LIST_ITEM_COMMENTS = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS, URL_FRAGMENT_COMMENTS));
    private static final String URL_PATTERN_LIST_ITEM_COMMENTS_BY_UUID = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_GUID_ITEMS, URL_FRAGMENT_COMMENTS));
    private static final String URL_PATTERN_LIST_ITEM_COMMENTS_ID = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE_ITEMS, URL_FRAGMENT_COMMENTS_ID));

    // Takes site web URL and list title and points at the list's views collection.
    private static final String URL_PATTERN_SHARE_POINT__API_GET_LIST_VIEWS = StringUtils.joinPath(asList(URL_PATTERN_SHARE_POINT__API_GET_LIST_BY_TITLE, URL_FRAGMENT_VIEWS));

    // Graph service error codes; the helpers compare them by exact, case-sensitive equality with
    // the code in the exception's service error.
    public static final String ERROR_CODE_UNKNOWN_ERROR = "UnknownError";
    public static final String ERROR_CODE_INVALID_AUTHENTICATION_TOKEN = "InvalidAuthenticationToken";
    private static final String ERROR_CODE_INVALID_REQUEST = "invalidRequest";
    public static final String ERROR_CODE_ITEM_NOT_FOUND = "itemNotFound";
    public static final String ERROR_CODE_ACCESS_DENIED = "accessDenied";
    public static final String ERROR_CODE_NAME_ALREADY_EXISTS = "nameAlreadyExists";
    public static final String ERROR_CODE_GENERAL_EXCEPTION = "generalException";

    // Compared by equality with the service error message of a GraphFatalServiceException in
    // unspecifiedErrorHasOccurred.
    private static final String ERROR_MESSAGE_UNSPECIFIED_ERROR_HAS_OCCURRED = "An unspecified error has occurred.";
    // Compared by exact equality with a GraphServiceException's service error message, so any
    // change in the returned wording stops the match.
    private static final String ERROR_MESSAGE_VALUE_WITHOUT_TYPE_NAME = "A value without a type name was found and no expected type is available. When the model is specified, each value in the payload must have a type which can be either specified in the payload, explicitly by the caller or implicitly inferred from the parent value.";

    // Compared by exact equality with the message of an SSLException or SocketException found in
    // the throwable.
    private static final String ERROR_MESSAGE_CONNECTION_RESET = "Connection reset"; // ie. java.net.SocketException

    // Matched as a substring of any SharePoint REST exception message, alongside the 400 status
    // check.
    private static final String ERROR_MESSAGE_400_BAD_REQUEST = "400 Bad Request";

    // Matched as a substring of SharePoint REST exception messages, which is how an expired
    // request digest is detected.
    private static final String ERROR_MESSAGE_SECURITY_VALIDATION_TOR_THIS_PAGE_HAS_TIMED_OUT = "security validation for this page has timed out";
    public static final String ERROR_MESSAGE_ERROR_DURING_HTTP_REQUEST = "Error during http request";

    // Matched as a substring of an HttpHostConnectException message.
    private static final String ERROR_MESSAGE_CONNECTION_TIMED_OUT = "Connection timed out"; // ie. org.apache.http.conn.HttpHostConnectException
    // Matched as a substring of the Graph exception message, and only together with the
    // invalidRequest error code.
    private static final String ERROR_MESSAGE_ONE_OF_PROVIDED_ARGUMENTS_IS_NOT_ACCEPTABLE = "One of the provided arguments is not acceptable";

    // Formatted with a column name and then matched as a substring, so only that column's
    // missing-column error counts.
    private static final String ERROR_MESSAGE_COLUMN_DOES_NOT_EXIST = "Column '%s' does not exist";

    // Web templates that start with this prefix mark personal sites in isPersonalSiteWebTemplate.
    public static final String WEB_TEMPLATE_PERSONAL_SITE_PREFIX = "SPSPERS";

    // Keys for data items such as attachments and comments that callers exchange with this class.
    public static final String DATA_NAME_ATTACHMENT = "attachment";
    public static final String DATA_NAME_NAME = "name";
    public static final String DATA_NAME_COMMENT = "comment";
    public static final String DATA_NAME_ID = "id";
    public static final String DATA_NAME_TEXT = "text";

    // Field names that isSystemField matches after trimming, ignoring case; the last three entries
    // reuse the constants above.
    private static final String[] SYSTEM_FIELD_NAMES = new String[] {
        "ContentType",
        "FileLeafRef",
        "Template Link",
        "Shortcut URL",
        "Shortcut Site Id",
        "Shortcut Web Id",
        "Shortcut Unique Id",
        "Property Bag",
        "Order",
        "Source URL",
        "Shared File Index",
        "HTML File Link",
        "TaxCatchAll",
        "TaxCatchAllId",
        "MediaServiceImageTags",
        "Person",
        FIELD_NAME_O_DATA_ETAG,
        FIELD_NAME_META_INFO,
        FIELD_NAME_ATTACHMENTS
    };

    // Internal column names kept when a list item is shown in drill-down mode; addServiceFields
    // then fills in Created and Modified from the row if no kept column already supplies them.
    private static final Set<String> SHORT_LIST_ITEM_FIELD_SET = Stream.of(
            FIELD_NAME_TITLE,
            FIELD_NAME_CREATED,
            FIELD_NAME_MODIFIED
                    ).collect(Collectors.toSet());

    public static final String LIST_NAME_PUBLISHED_FEED = "PublishedFeed";
    public static final String LIST_DISPLAY_NAME_MICRO_FEED = "MicroFeed";

    // Display label used for a document library item folder that is internal rather than
    // user-created.
    public static final String SHARE_POINT_DOCUMENT_LIBRARY_ITEM_INTERNAL_FOLDER = "Internal folder";

    // SimpleDateFormat pattern for drill-down Created and Modified values; it is applied in the
    // JVM's default locale and time zone, so day and month names follow that locale.
    private static final String DATETIME_STRING_PATTERN = "EEE, dd MMM yyyy, HH:mm:ss";

    // Rating column names, also gathered in RATING_COLUMNS for callers that test or skip them as a
    // group.
    public static final String AVERAGE_RATING_COLUMN = "AverageRating";
    public static final String RATING_COUNT_COLUMN = "RatingCount";
    public static final String RATED_BY_COLUMN = "RatedBy";
    public static final String LIKES_COUNT_COLUMN = "LikesCount";
    public static final ArrayList<String> RATING_COLUMNS = new ArrayList<>(Arrays.asList(
            AVERAGE_RATING_COLUMN,
            RATING_COUNT_COLUMN,
            RATED_BY_COLUMN,
            LIKES_COUNT_COLUMN)
    );

    // Private so that the class can only be used through its static members.
    private SharePointUtils() {
    }

    // Delegates to ThrowableUtils.getTypifiedThrowable to find a GraphServiceException for the
    // throwable; the Graph helpers below build on it and treat a null result as no match.
    public static GraphServiceException getGraphServiceException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, GraphServiceException.class);
    }

    // Casts the SDK service error to the outlook Error model type; returns null when no
    // GraphServiceException is found.
    public static com.company.office365.outlook.gate.model.item.Error getGraphServiceExceptionServiceError(final Throwable throwable) {
        final GraphServiceException graphServiceException = getGraphServiceException(throwable);
        return nonNull(graphServiceException) ? (com.company.office365.outlook.gate.model.item.Error) graphServiceException.getServiceError() : null;
    }

    // Returns null either when no Graph exception is found or when it carries no service error.
    public static String getGraphServiceExceptionServiceErrorCode(final Throwable throwable) {
        final com.company.office365.outlook.gate.model.item.Error serviceError = getGraphServiceExceptionServiceError(throwable);
        return nonNull(serviceError) ? serviceError.getCode() : null;
    }

    // The nonNull check means a missing code never matches, even when the expected code passed in
    // is null.
    public static boolean isGraphServiceExceptionServiceErrorCode(final Throwable throwable,
                                                                  final String serviceErrorCode) {
        final String graphServiceErrorCode = getGraphServiceExceptionServiceErrorCode(throwable);
        return nonNull(graphServiceErrorCode) && Objects.equals(graphServiceErrorCode, serviceErrorCode);
    }

    // Both conditions must hold: the service error code is invalidRequest and the exception
    // message contains the not-acceptable text.
    public static boolean isOneOfProvidedArgumentsIsNotAcceptableError(final Throwable throwable) {
        return invalidRequestErrorHasOccurred(throwable)
                && isGraphServiceExceptionMessage(throwable, ERROR_MESSAGE_ONE_OF_PROVIDED_ARGUMENTS_IS_NOT_ACCEPTABLE);
    }

    // Uses contains, so a message that only embeds the expected text still matches.
    public static boolean isGraphServiceExceptionMessage(final Throwable throwable, final String errorMessage) {
        final String graphServiceExceptionMessage = getGraphServiceExceptionMessage(throwable);
        return nonNull(graphServiceExceptionMessage) && graphServiceExceptionMessage.contains(errorMessage);
    }

    public static String getGraphServiceExceptionMessage(final Throwable throwable) {
        final GraphServiceException graphServiceException = getGraphServiceException(throwable);
        return nonNull(graphServiceException) ? graphServiceException.getMessage() : null;
    }

    // True when the Graph service error code is exactly InvalidAuthenticationToken.
    public static boolean isMsGraphInvalidAuthenticationTokenError(final Throwable throwable) {
        return isGraphServiceExceptionServiceErrorCode(throwable, ERROR_CODE_INVALID_AUTHENTICATION_TOKEN);
    }

    // Finds a Graph ClientException for the throwable through ThrowableUtils.
    public static ClientException getClientException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, ClientException.class);
    }

    public static GraphFatalServiceException getGraphFatalServiceException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, GraphFatalServiceException.class);
    }

    // Mirrors getGraphServiceExceptionServiceError for the fatal variant, with the same cast and
    // the same null result when none is found.
    public static com.company.office365.outlook.gate.model.item.Error getGraphFatalServiceExceptionServiceError(final Throwable throwable) {
        final GraphFatalServiceException graphFatalServiceException = getGraphFatalServiceException(throwable);
        return nonNull(graphFatalServiceException) ? (com.company.office365.outlook.gate.model.item.Error) graphFatalServiceException.getServiceError() : null;
    }

    public static String getGraphFatalServiceExceptionServiceErrorCode(final Throwable throwable) {
        final com.company.office365.outlook.gate.model.item.Error serviceError = getGraphFatalServiceExceptionServiceError(throwable);
        return nonNull(serviceError) ? serviceError.getCode() : null;
    }

    // Objects.equals handles a null code, so a throwable without a fatal Graph exception just
    // gives false.
    public static boolean graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(final Throwable throwable) {
        return Objects.equals(getGraphFatalServiceExceptionServiceErrorCode(throwable), ERROR_CODE_GENERAL_EXCEPTION);
    }

    // Looks up an SSLException for the throwable; the two helpers below read and compare its
    // message.
    public static SSLException getSSLException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, SSLException.class);
    }

    // True only when the message is exactly "Connection reset"; a longer message that merely
    // contains it does not count.
    public static boolean sslExceptionConnectionResetErrorHasOccurred(final Throwable throwable) {
        return Objects.equals(getSSLExceptionMessage(throwable), ERROR_MESSAGE_CONNECTION_RESET);
    }

    public static String getSSLExceptionMessage(final Throwable throwable) {
        final SSLException sslException = getSSLException(throwable);
        return nonNull(sslException) ? sslException.getMessage() : null;
    }

    // Same exact-message rule as the SSL variant, applied to a SocketException.
    public static boolean socketExceptionConnectionResetErrorHasOccurred(final Throwable throwable) {
        return Objects.equals(getSocketExceptionMessage(throwable), ERROR_MESSAGE_CONNECTION_RESET);
    }

    // True when any UnknownHostException is found for the throwable, whatever its message.
    public static boolean unknownHostExceptionHasOccurred(Throwable throwable) {
        return nonNull(ThrowableUtils.getTypifiedThrowable(throwable, UnknownHostException.class));
    }

    // Returns null when no SocketException is found or its message is null.
    public static String getSocketExceptionMessage(final Throwable throwable) {
        final SocketException socketException = getSocketException(throwable);
        return nonNull(socketException) ? socketException.getMessage() : null;
    }

    public static SocketException getSocketException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, SocketException.class);
    }


    // NoRouteToHostException extends SocketException, which is why the result can be returned as a
    // SocketException.
    public static SocketException getNoRouteToHostException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, NoRouteToHostException.class);
    }

    public static boolean isNoRouteToHostException(final Throwable throwable) {
        return nonNull(getNoRouteToHostException(throwable));
    }

    // True when any SharePoint REST exception found has status 409.
    public static boolean isSharePointOnlineServiceExceptionConflictStatusCode(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.CONFLICT.value());
    }

    // True when a SocketTimeoutException is found for the throwable.
    public static boolean isSocketTimeoutException(final Throwable throwable) {
        return Objects.nonNull(ThrowableUtils.getTypifiedThrowable(throwable, SocketTimeoutException.class));
    }

    // True when the failure matches any of three Graph shapes: the fatal unspecified-error
    // message, the value-without-type-name message, or the invalidRequest code.
    public static boolean isEnablingToPartiallySaveListItemMsGraphThrowable(final Throwable throwable) {
        return unspecifiedErrorHasOccurred(throwable)
                || valueWithoutTypeNameErrorHasOccurred(throwable)
                || invalidRequestErrorHasOccurred(throwable);

    }

    // Equality with the fatal service error message; a null message gives false.
    public static boolean unspecifiedErrorHasOccurred(final Throwable throwable) {
        return Objects.equals(getGraphFatalServiceExceptionServiceErrorMessage(throwable), ERROR_MESSAGE_UNSPECIFIED_ERROR_HAS_OCCURRED);
    }

    public static String getGraphFatalServiceExceptionServiceErrorMessage(final Throwable throwable) {
        final com.company.office365.outlook.gate.model.item.Error serviceError = getGraphFatalServiceExceptionServiceError(throwable);
        return Objects.nonNull(serviceError) ? serviceError.getMessage() : null;
    }

    // Exact equality with the long Graph message text held in
    // ERROR_MESSAGE_VALUE_WITHOUT_TYPE_NAME.
    public static boolean valueWithoutTypeNameErrorHasOccurred(final Throwable throwable) {
        return Objects.equals(getGraphServiceExceptionErrorMessage(throwable), ERROR_MESSAGE_VALUE_WITHOUT_TYPE_NAME);
    }

    public static String getGraphServiceExceptionErrorMessage(final Throwable throwable) {
        final com.company.office365.outlook.gate.model.item.Error serviceError = getGraphServiceExceptionServiceError(throwable);
        return Objects.nonNull(serviceError) ? serviceError.getMessage() : null;
    }

    // True only when the service error code is exactly invalidRequest.
    public static boolean invalidRequestErrorHasOccurred(Throwable throwable) {
        return isGraphServiceExceptionServiceErrorCode(throwable, ERROR_CODE_INVALID_REQUEST);
    }

    // && binds tighter than ||, so this is true for a CommonException whose code is
    // ITEM_NOT_FOUND, for a Graph itemNotFound code, or for the invalidRequest plus not-acceptable
    // case.
    public static boolean itemNotFoundErrorHasOccurred(final Throwable throwable) {
        return throwable instanceof CommonException
                && ExceptionCode.ITEM_NOT_FOUND.equals(((CommonException) throwable).getCode())
                || isGraphServiceExceptionServiceErrorCode(throwable, ERROR_CODE_ITEM_NOT_FOUND)
                || isOneOfProvidedArgumentsIsNotAcceptableError(throwable);
    }

    // True when the 400 Bad Request text appears in a message or status 400 appears on any
    // SharePoint REST exception found.
    public static boolean isSharePointOnlineServiceExceptionBadRequestError(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionBadRequestErrorMessage(throwable)
                ||
                isSharePointOnlineServiceExceptionBadRequestStatusCode(throwable);
    }

    public static boolean isSharePointOnlineServiceExceptionBadRequestErrorMessage(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionMessage(throwable, ERROR_MESSAGE_400_BAD_REQUEST);
    }

    public static boolean isSharePointOnlineServiceExceptionBadRequestStatusCode(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.BAD_REQUEST.value());
    }

    // True when any SharePoint REST exception found has status 429.
    public static boolean isSharePointOnlineServiceExceptionTooManyRequestsStatusCode(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.TOO_MANY_REQUESTS.value());
    }

    // Checks every SharePoint REST exception that getTypifiedThrowableList returns, so a match on
    // any one of them counts; an empty list gives false.
    public static boolean isSharePointOnlineServiceExceptionStatusCode(final Throwable throwable, final int statusCode) {
        return getSharePointOnlineServiceExceptionList(throwable).stream().anyMatch(e -> e.getStatusCode() == statusCode);
    }

    public static List<SharePointOnlineServiceException> getSharePointOnlineServiceExceptionList(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowableList(throwable, SharePointOnlineServiceException.class);
    }

    // True for status 500 on any SharePoint REST exception found.
    public static boolean isSharePointOnlineServiceExceptionInternalErrorStatusCode(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

    // Substring search for the security-validation timeout text across all SharePoint REST
    // exceptions found.
    public static boolean isSharePointApiSecurityValidationForThisPageHasTimedOutError(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionMessage(throwable, ERROR_MESSAGE_SECURITY_VALIDATION_TOR_THIS_PAGE_HAS_TIMED_OUT);
    }

    // A message only has to contain the text; every exception in the list is checked until one
    // matches.
    public static boolean isSharePointOnlineServiceExceptionMessage(final Throwable throwable, final String errorMessage) {
        return getSharePointOnlineServiceExceptionList(throwable).stream().anyMatch(e -> e.getMessage().contains(errorMessage));
    }

    // True for status 404 on any SharePoint REST exception found.
    public static boolean isSharePointOnlineServiceExceptionNotFoundStatusCode(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.NOT_FOUND.value());
    }

    // Reads only the one exception that getSharePointOnlineServiceException finds and returns -1
    // when there is none, so callers can tell it apart from a real status.
    public static int getSharePointOnlineServiceExceptionStatusCode(final Throwable throwable) {
        final SharePointOnlineServiceException sharePointOnlineServiceException = getSharePointOnlineServiceException(throwable);
        return nonNull(sharePointOnlineServiceException) ? sharePointOnlineServiceException.getStatusCode() : -1;
    }

    // Single-exception lookup used by the status and message getters and by
    // execSharePointOnlineServiceExceptionSupplier.
    public static SharePointOnlineServiceException getSharePointOnlineServiceException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, SharePointOnlineServiceException.class);
    }

    public static String getSharePointOnlineServiceExceptionMessage(final Throwable throwable) {
        final SharePointOnlineServiceException sharePointOnlineServiceException = getSharePointOnlineServiceException(throwable);
        return nonNull(sharePointOnlineServiceException) ? sharePointOnlineServiceException.getMessage() : null;
    }

    // The three helpers from here detect a connection timeout by searching an
    // HttpHostConnectException message.
    public static HttpHostConnectException getHttpHostConnectException(final Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, HttpHostConnectException.class);
    }

    public static boolean isSharePointApiConnectionTimedOutError(final Throwable throwable) {
        return isHttpHostConnectExceptionMessage(throwable, ERROR_MESSAGE_CONNECTION_TIMED_OUT);
    }

    // Null when no HttpHostConnectException is found or its message is null; otherwise a substring
    // test.
    public static boolean isHttpHostConnectExceptionMessage(final Throwable throwable, final String errorMessage) {
        final String httpHostConnectExceptionMessage = getHttpHostConnectExceptionMessage(throwable);
        return nonNull(httpHostConnectExceptionMessage) && httpHostConnectExceptionMessage.contains(errorMessage);
    }

    public static String getHttpHostConnectExceptionMessage(final Throwable throwable) {
        final HttpHostConnectException httpHostConnectException = getHttpHostConnectException(throwable);
        return nonNull(httpHostConnectException) ? httpHostConnectException.getMessage() : null;
    }

    // Logs at error level with the throwable as the last argument, so slf4j writes its stack trace
    // after the formatted text.
    public static void logIgnorableError(final Logger logger, final Throwable throwable) {
        logger.error(String.format(MSG_THERE_IS_IGNORABLE_ERROR, throwable.getClass().getSimpleName()), throwable);
    }

    // A drive item counts as a file only when its file facet is non-null.
    public static boolean isDriveItemFile(final DriveItem driveItem) {
        return nonNull(driveItem.getFile());
    }

    // Anything that is not a file is treated as a container, including items with neither a file
    // nor a folder facet.
    public static boolean isDriveItemContainer(final DriveItem driveItem) {
        return !isDriveItemFile(driveItem);
    }

    // A null item id or an id without a vid prefix gives null without any lookup. A prefix naming
    // a SharePointSiteItemType constant is returned at once; any other prefix leads to DAO probes
    // in a fixed order (site, list, list item, list item drive item, document library, library
    // item), and the first hit wins, so an id present in several tables resolves to the earliest
    // kind.
    public static SharePointSiteItemType detectSharePointSiteItemType(final SharePointSessionFactory<?, ?> sessionFactory,
                                                                      final PointRow pointRow,
                                                                      final String itemId) {
        SharePointSiteItemType sharePointSiteItemType = null;

        final String sharePointSiteItemTypeName = nonNull(itemId) ? RowUtils.getVidPrefix(itemId) : null;
        if (nonNull(sharePointSiteItemTypeName)) {
            try {
                sharePointSiteItemType = SharePointSiteItemType.valueOf(sharePointSiteItemTypeName);
            } catch (final IllegalArgumentException iae) {
                // The warning is logged before the probes start; if every probe misses, the method
                // returns null.
                sessionFactory.warn(
                        String.format(MSG_IT_IS_IMPOSSIBLE_TO_DIRECTLY_DETECT_SHARE_POINT_ITEM_TYPE, itemId),
                        iae);
                // Falls back to looking the item up in each kind of storage
                sharePointSiteItemType = isSharePointSite(sessionFactory, itemId) ? SHARE_POINT_SITE
                        : isSharePointList(sessionFactory, itemId) ? SHARE_POINT_LIST
                        : isSharePointListItem(sessionFactory, itemId) ? SHARE_POINT_LIST_ITEM
                        : isSharePointListItemDriveItem(sessionFactory, itemId) ? SHARE_POINT_LIST_ITEM_DRIVE_ITEM
                        : isSharePointDocumentLibrary(sessionFactory, pointRow, itemId) ? SHARE_POINT_DOCUMENT_LIBRARY
                        : isSharePointDocumentLibraryItem(sessionFactory, itemId) ? SHARE_POINT_DOCUMENT_LIBRARY_ITEM
                        : null;
            }
        }

        return sharePointSiteItemType;
    }

    // Each probe below is a single DAO lookup that answers true when a row exists for the id.
    public static boolean isSharePointSite(final SharePointSessionFactory<?, ?> sessionFactory,
                                           final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getSharePointSiteDao().get(siteItemId));
    }

    public static boolean isSharePointList(final SharePointSessionFactory<?, ?> sessionFactory,
                                           final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getSharePointListDao().get(siteItemId));
    }

    public static boolean isSharePointListItem(final SharePointSessionFactory<?, ?> sessionFactory,
                                               final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getSharePointListItemDao().get(siteItemId));
    }

    public static boolean isSharePointListItemDriveItem(final SharePointSessionFactory<?, ?> sessionFactory,
                                                        final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao().get(siteItemId));
    }

    // Document libraries are found by drive id within the given point, unlike the other probes,
    // which look up by row id alone.
    public static boolean isSharePointDocumentLibrary(final SharePointSessionFactory<?, ?> sessionFactory,
                                                      final PointRow pointRow,
                                                      final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getSharePointSiteDriveDao().getByDriveId(pointRow, siteItemId));
    }

    public static boolean isSharePointDocumentLibraryItem(final SharePointSessionFactory<?, ?> sessionFactory,
                                                          final String siteItemId) {
        return nonNull(sessionFactory.getDaoFactory().getDriveItemDao().get(siteItemId));
    }

    // Passes null column names, so the item is fetched with all of its fields expanded.
    public static ListItem getListItem(final String siteId,
                                       final String listId,
                                       final String listItemId) {
        return getListItem(siteId, listId, listItemId, null);
    }

    // Builds the Graph v1 path sites/{site}/lists/{list}/items/{item} and reads it through the
    // list item gate of the session that SessionUtil.getSession() returns, so the caller's thread
    // must already have a SharePoint session.
    public static ListItem getListItem(final String siteId,
                                       final String listId,
                                       final String listItemId,
                                       Set<String> columnNames) {
        final GateCriteria criteria = Office365Util.createCriteriaV1(join("/",
                "sites",
                siteId,
                "lists",
                listId,
                "items",
                listItemId
        ));

        // getFieldsSelectSection returns null for a null or empty set, which makes the expand fall
        // back to plain fields.
        String fieldsSelectSection = getFieldsSelectSection(columnNames);
        if (StringUtils.notEmpty(fieldsSelectSection)) {
            criteria.setParam("$expand", fieldsSelectSection);
        } else {
            criteria.setParam("$expand", FIELD_NAME_FIELDS);
        }

        final SharePointSessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        return sessionFactory.getGateFactory().getSharePointListItemGate2().get(criteria);
    }

    // Converts a Graph list item's field data into descriptors keyed by field name; a null item
    // gives an empty map. When spListFields is given, only fields that match a known column are
    // kept, and removeLookupFields drops the LookupId twin of any field whose plain name is also
    // present.
    public static Map<String, SharePointListItemFieldDescriptor> getListItemFields(final ListItem listItem,
                                                                                   final Collection<SPListField> spListFields,
                                                                                   final boolean removeLookupFields) {

        final Map<String, SharePointListItemFieldDescriptor> listItemFields = new HashMap<>();
        if (nonNull(listItem)) {
            final Map<String, ?> itemFields = listItem.fields.additionalDataManager();
            final Map<String, Object> fields = itemFields.keySet()
                    .stream()
                    .collect(Collectors.toMap(fieldName -> fieldName, itemFields::get));

            if (removeLookupFields) {
                final Set<String> lookupFieldNames = fields.keySet()
                        .stream()
                        .filter(fieldName -> fieldName.endsWith(FIELD_NAME_SUFFIX_LOOKUP_ID))
                        .collect(Collectors.toSet());

                // Each LookupId name is cut by the suffix length to get its base name. For
                // example, AuthorLookupId is removed when Author exists, while OwnerLookupId stays
                // when there is no Owner field.
                final int lookupIdSuffixLength = FIELD_NAME_SUFFIX_LOOKUP_ID.length();
                final Set<String> lookupFieldNamesForRemoving = lookupFieldNames
                        .stream()
                        .filter(fieldName -> fields.containsKey(fieldName.substring(0, fieldName.length() - lookupIdSuffixLength)))
                        .collect(Collectors.toSet());

                lookupFieldNamesForRemoving.forEach(fields::remove);
            }

            // With a null column collection every field passes; otherwise getExternalListColumnId
            // must find a column by title or internal name, either directly or in LookupId form.
            fields.forEach((key, value) -> {
                if ((isNull(spListFields) || nonNull(getExternalListColumnId(spListFields, key)))) {
                    // JSON object values are serialized back to JSON with Gson, lists through
                    // JsonMapper, and anything else through toString; the runtime class name goes
                    // into each descriptor, and retrieveFieldValue later reads it to spot Double
                    // numbers.
                    if (value instanceof LinkedHashMap) {
                        final String json = new Gson().toJson(value, LinkedHashMap.class);
                        listItemFields.put(
                                key,
                                new SharePointListItemFieldDescriptor(
                                        key,
                                        value.getClass().getName(),
                                        json));
                    } else if (value instanceof List) {
                        listItemFields.put(
                                key,
                                new SharePointListItemFieldDescriptor(
                                        key,
                                        value.getClass().getName(),
                                        JsonMapper.toString(value))
                        );
                    } else {
                        listItemFields.put(
                                key,
                                new SharePointListItemFieldDescriptor(
                                        key,
                                        value.getClass().getName(),
                                        value.toString()));
                    }
                }
            });
        }

        return listItemFields;
    }

    // Returns the id of the first column whose title or internal name equals the field name, or
    // whose name with LookupId appended does; for example, field EditorLookupId matches a column
    // titled Editor. Returns null when nothing matches.
    public static String getExternalListColumnId(final Collection<SPListField> spListFields,
                                                 final String fieldName) {
        final SPListField spListField = spListFields.stream()
                .filter(field -> isColumnNameEqualToFieldName(field.getTitle(), fieldName)
                        || isColumnNameEqualToFieldName(field.getInternalName(), fieldName))
                .findFirst().orElse(null);
        return nonNull(spListField) ? spListField.getId() : null;
    }

    public static Map<String, SharePointListItemFieldDescriptor> getListItemFields(final ListItem listItem) {
        return getListItemFields(listItem, null, false);
    }


    // Trims the input and compares ignoring case, so " contenttype " counts as a system field; a
    // null name is never one.
    public static boolean isSystemField(final String fieldName) {
        return nonNull(fieldName) && Arrays.stream(SYSTEM_FIELD_NAMES).anyMatch(f -> f.equalsIgnoreCase(fieldName.trim()));
    }

    // True when either the internal name or the display name is a system field.
    public static boolean isSystemField(final String name, final String displayName) {
        return (isSystemField(name)) || (isSystemField(displayName));
    }

    // A column is shown only when it is writable and its internal name is not a system field.
    public static boolean isShownListItemColumn(final SPListField column) {
        return !column.isReadOnlyField() && !isSystemField(column.getInternalName());
    }

    // Returns the last segment that StringUtils.splitPath produces, or null when it produces none.
    public static String getLeafPathItem(final String path) {
        final String[] pathItems = StringUtils.splitPath(path);
        return pathItems.length > 0 ? pathItems[pathItems.length - 1] : null;
    }

    // Strips the vid prefix from the leaf segment through RowUtils.getVidId, or returns null when
    // the path has no segments.
    public static String getLeafPathItemId(final String path) {
        final String leafPathItem = getLeafPathItem(path);
        return nonNull(leafPathItem) ? RowUtils.getVidId(leafPathItem) : null;
    }

    // Removes up to leafPathCount trailing segments and stops early once the list is empty, so
    // with segments a, b and c a count of 2 leaves a, while a count of 5 leaves nothing; a count
    // of zero or less changes nothing before the rejoin.
    public static String removeLeafPathItem(final String path, final int leafPathCount) {
        final List<String> pathItemList = new ArrayList<>(asList(StringUtils.splitPath(path)));
        for (int i = 0; i < leafPathCount; i++) {
            final int size = pathItemList.size();
            if (size == 0) break;
            pathItemList.remove(size - 1);
        }
        return StringUtils.joinPath(pathItemList);
    }

    public static String removeLeafPathItem(final String path) {
        return removeLeafPathItem(path, 1);
    }

    // Sends the list item as the body to the Graph items collection of the list through the gate's
    // create call, and returns what the gate returns.
    public static ListItem createListItem(final String siteId,
                                          final String listId,
                                          final ListItem listItem) {
        final GateCriteria criteria = Office365Util.createCriteriaV1(join("/",
                "sites",
                siteId,
                "lists",
                listId,
                "items"
        )).setBody(listItem, BodyFormat.OBJECT);

        final SharePointSessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        return sessionFactory.getGateFactory().getSharePointListItemGate2().create(criteria);
    }

    // Updates the item's fields resource with the given map and returns that same map, not a
    // response from the service.
    public static LinkedHashMap<String, Object> patchListItemFields(final String siteId,
                                                                    final String listId,
                                                                    final String listItemId,
                                                                    final LinkedHashMap<String, Object> fieldValueSet) {
        final GateCriteria criteria = Office365Util.createCriteriaV1(join("/",
                "sites",
                siteId,
                "lists",
                listId,
                "items",
                listItemId,
                "fields"
        )).setBody(fieldValueSet, BodyFormat.OBJECT);

        final SharePointSessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        sessionFactory.getGateFactory()
                .getSharePointListFieldGate2().update(criteria);
        return fieldValueSet;
    }

    // Keeps a stored field row only when it has a value (or considerEmptyValue is set) and its
    // external column id matches a writable column in fieldSet. The map is keyed by row name, so
    // two kept rows with the same name make Collectors.toMap throw IllegalStateException.
    public static Map<String, SharePointListItemFieldDescriptor> prepareListItemFields(
            final Set<SPListField> fieldSet,
            final List<SharePointListItemFieldRow> sharePointListItemFieldRows,
            final boolean considerEmptyValue) {

        return sharePointListItemFieldRows.stream()
                .filter(fieldRow -> {
                    boolean result = considerEmptyValue || StringUtils.notEmpty(fieldRow.getValue());
                    if (result) {
                        final String externalListColumnId = fieldRow.getExternalListColumnId();
                        final SPListField found = fieldSet.stream()
                                .filter(field -> nonNull(field) && Objects.equals(field.getId(), externalListColumnId))
                                .findFirst()
                                .orElse(null);
                        result = nonNull(found) && !found.isReadOnlyField();
                    }
                    return result;
                })
                .collect(
                        Collectors.toMap(
                                SharePointListItemFieldRow::getName,
                                fieldRow -> new SharePointListItemFieldDescriptor(
                                        fieldRow.getName(),
                                        fieldRow.getClassName(),
                                        fieldRow.getValue()
                                )
                        )
                );
    }

    // Always drops rows with empty values. When a suffix is needed, Title is forced into the
    // result: created empty if absent, a null value turned into an empty string, then passed
    // through Office365Util.rename and stored again, even when fieldSet has no Title column.
    public static Map<String, SharePointListItemFieldDescriptor> prepareRecoveredListItemFields(
            final Set<SPListField> fieldSet,
            final List<SharePointListItemFieldRow> sharePointListItemFieldRows,
            final boolean needToAddRecoveredSuffix) {
        final Map<String, SharePointListItemFieldDescriptor> listItemFields = prepareListItemFields(fieldSet, sharePointListItemFieldRows, false);

        if (needToAddRecoveredSuffix) {
            SharePointListItemFieldDescriptor firstMandatoryField = listItemFields.get(FIELD_NAME_FIRST_MANDATORY_FIELD);
            if (isNull(firstMandatoryField)) {
                firstMandatoryField = new SharePointListItemFieldDescriptor(FIELD_NAME_FIRST_MANDATORY_FIELD, null, "");
            }

            if (isNull(firstMandatoryField.getValue())) {
                firstMandatoryField.setValue("");
            }

            firstMandatoryField.setValue(Office365Util.rename(firstMandatoryField.getValue()));
            listItemFields.put(FIELD_NAME_FIRST_MANDATORY_FIELD, firstMandatoryField);
        }

        return listItemFields;
    }

    // Throws a RuntimeException naming the drive id rather than returning null, so callers can use
    // the row directly.
    public static DriveRow getDriveRow(final DriveDao driveDao, final String driveId) {
        final DriveRow driveRow = driveDao.get(driveId);
        if (isNull(driveRow)) {
            throw new RuntimeException(format(MSG_INVALID_DRIVE_ID, driveId));
        }

        return driveRow;
    }

    // Shortcut that builds the message at once from a pathable site row, with its path and ids.
    public static JavaProtocol.Office365Info.SharePointSite sharePointSiteRowToProtobuf(final SharePointSessionFactory<?, ?> sessionFactory,
                                                                                        final PointRow pointRow,
                                                                                        final SharePointPathableSiteRow row) {
        return sharePointSiteRowToProtobufBuilder(sessionFactory, pointRow, row).build();
    }

    public static JavaProtocol.Office365Info.SharePointSite.Builder sharePointSiteRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointSiteRow siteRow) {
        // Uses an empty path and no ids, so the id is the single vid of the site row.
        return sharePointSiteRowToProtobufBuilder(sessionFactory, pointRow, siteRow, "", null);
    }

    // Fills a site message whose size covers sub-sites, libraries and lists, and whose modified
    // time is in seconds, taken from created when modified is null.
    public static JavaProtocol.Office365Info.SharePointSite.Builder sharePointSiteRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointSiteRow siteRow,
            final String path,
            final String ids) {
        // When an id list is present, RowUtils.getVids maps each entry through
        // getSharePointSiteVid to form a compound id; otherwise the id is this row's own vid.
        final String id = StringUtils.notEmpty(ids)
                ? RowUtils.getVids(SharePointUtils::getSharePointSiteVid, ids)
                : getSharePointSiteVid(siteRow);
        return JavaProtocol.Office365Info.SharePointSite.newBuilder()
                .setId(id)
                .setPath(path)
                .setName(siteRow.getDisplayName())
                .setSize(getSiteSize(sessionFactory, pointRow, siteRow, true))
                .setModified(
                        valueOrDefault(siteRow.getModified(), siteRow::getCreated).getTime()
                                / MILLIS_IN_SECOND);
    }

    // A vid is the SHARE_POINT_SITE type name used as a prefix on the row, which is what
    // detectSharePointSiteItemType later reads back.
    public static String getSharePointSiteVid(final Row row) {
        return RowUtils.getVid(SHARE_POINT_SITE.name(), row);
    }

    // Sums sub-site sizes, which recurse through getSiteSize one nesting level at a time, with
    // document library and list sizes. For example, a site with one sub-site of 300, libraries of
    // 500 and lists of 200 gives 1000.
    public static long getSiteSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                   final PointRow pointRow,
                                   final SharePointSiteRow siteRow,
                                   final boolean listItemSizeIncludingAttachmentSize) {
        return getSiteSubSitesSize(sessionFactory, pointRow, siteRow, listItemSizeIncludingAttachmentSize)
                + getSiteDocumentLibrariesSize(sessionFactory, pointRow, siteRow)
                + getSiteListsSize(sessionFactory, pointRow, siteRow, listItemSizeIncludingAttachmentSize);
    }

    // Recurses into each direct sub-site with the same attachment flag, so a whole tree under the
    // site is counted.
    private static long getSiteSubSitesSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                            final PointRow pointRow,
                                            final SharePointSiteRow siteRow,
                                            final boolean listItemSizeIncludingAttachmentSize) {
        return obtainSubSites(sessionFactory, pointRow, siteRow.getExternalId())
                .stream()
                .mapToLong(s -> getSiteSize(sessionFactory, pointRow, s, listItemSizeIncludingAttachmentSize))
                .sum();
    }

    private static List<SharePointSiteRow> obtainSubSites(final SharePointSessionFactory<?, ?> sessionFactory,
                                                          final PointRow pointRow,
                                                          final String externalSiteId) {
        // Applies Dao.EMPTY_CRITERIA, so every sub-site the DAO holds for this point and parent is
        // returned.
        return obtainSubSites(sessionFactory, pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    public static List<SharePointSiteRow> obtainSubSites(final SharePointSessionFactory<?, ?> sessionFactory,
                                                         final PointRow pointRow,
                                                         final String externalSiteId,
                                                         final DaoCriteria daoCriteria) {
        return sessionFactory.getDaoFactory().getSharePointSiteDao()
                .getSubSites(pointRow, externalSiteId, daoCriteria);
    }

    // Calls OneDriveUtil.recalculateSize on each drive row before reading getUsedSize, so the
    // value summed is the one after that call; each library triggers a drive DAO read.
    private static long getSiteDocumentLibrariesSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                                     final PointRow pointRow,
                                                     final SharePointSiteRow siteRow) {
        final String pointRowId = pointRow.getId();
        DriveDao driveDao = sessionFactory.getDaoFactory().getDriveDao();
        return obtainDrives(sessionFactory, pointRow, siteRow.getExternalId())
                .stream()
                .mapToLong(siteDriveRow -> {
                    DriveRow driveRow = driveDao.get(siteDriveRow.getDriveId());
                    OneDriveUtil.recalculateSize(sessionFactory, driveRow, pointRowId);
                    return driveRow.getUsedSize();
                })
                .sum();
    }

    // Returns the point's site-drive links for the site with Dao.EMPTY_CRITERIA; the overload
    // below takes caller criteria.
    public static Set<SharePointSiteDriveRow> obtainDrives(final SharePointSessionFactory<?, ?> sessionFactory,
                                                           final PointRow pointRow,
                                                           final String externalSiteId) {
        return sessionFactory.getDaoFactory().getSharePointSiteDriveDao().getSiteDriveRows(pointRow,
                externalSiteId, Dao.EMPTY_CRITERIA);
    }

    public static Set<SharePointSiteDriveRow> obtainDrives(final SharePointSessionFactory<?, ?> sessionFactory,
                                                           final PointRow pointRow,
                                                           final String externalSiteId,
                                                           final DaoCriteria daoCriteria) {
        return sessionFactory.getDaoFactory().getSharePointSiteDriveDao().getSiteDriveRows(pointRow,
                externalSiteId, daoCriteria);
    }

    // Counts lists that are not document libraries; library content is added separately through
    // getSiteDocumentLibrariesSize.
    private static long getSiteListsSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                         final PointRow pointRow,
                                         final SharePointSiteRow siteRow,
                                         final boolean listItemSizeIncludingAttachmentSize) {
        return obtainNonDocumentLibraryLists(sessionFactory, pointRow, siteRow.getExternalId())
                .stream()
                .mapToLong(listRow -> getListSize(sessionFactory, pointRow, listRow, listItemSizeIncludingAttachmentSize))
                .sum();
    }

    // Starts from the stored list size and adds the list's attachment size only when the flag is
    // false. For example, a size of 1000 with 200 in attachments gives 1200 with the flag false
    // and 1000 with it true.
    private static long getListSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                    final PointRow pointRow,
                                    final SharePointListRow listRow,
                                    boolean listItemSizeIncludingAttachmentSize) {
        final SharePointListDao sharePointListDao = sessionFactory.getDaoFactory().getSharePointListDao();
        final String externalListId = listRow.getExternalId();

        long size = sharePointListDao.getListSize(pointRow, externalListId);
        if (!listItemSizeIncludingAttachmentSize) {
            size += sharePointListDao.getListAttachmentSize(pointRow, externalListId);
        }
        return size;
    }

    private static Set<SharePointListRow> obtainNonDocumentLibraryLists(final SharePointSessionFactory<?, ?> sessionFactory,
                                                                        final PointRow pointRow,
                                                                        final String externalSiteId) {
        return obtainNonDocumentLibraryLists(sessionFactory, pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    public static Set<SharePointListRow> obtainNonDocumentLibraryLists(final SharePointSessionFactory<?, ?> sessionFactory,
                                                                       final PointRow pointRow,
                                                                       final String externalSiteId,
                                                                       final DaoCriteria daoCriteria) {
        return sessionFactory.getDaoFactory().getSharePointListDao()
                .getNonDocumentLibraryLists(pointRow, externalSiteId, daoCriteria);
    }

    // String overload that builds the same SHARE_POINT_SITE vid from a bare id.
    public static String getSharePointSiteVid(final String id) {
        return RowUtils.getVid(SHARE_POINT_SITE.name(), id);
    }

    // Unpacks a pathable site row into the site row, its path and its compound id list.
    public static JavaProtocol.Office365Info.SharePointSite.Builder sharePointSiteRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointPathableSiteRow siteRow) {
        return sharePointSiteRowToProtobufBuilder(sessionFactory, pointRow, siteRow.getSharePointSiteRow(), siteRow.getPath(), siteRow.getIds());
    }

    // Builds a top-level list message with an empty path and the list's own vid as its id.
    public static JavaProtocol.Office365Info.SharePointSiteList.Builder sharePointListRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointListRow listRow,
            final boolean listItemSizeIncludingAttachmentSize) {
        return JavaProtocol.Office365Info.SharePointSiteList.newBuilder()
                .setId(getSharePointListVid(listRow))
                .setPath("")
                .setName(listRow.getDisplayName())
                .setSize(getListSize(sessionFactory, pointRow, listRow, listItemSizeIncludingAttachmentSize))
                .setModified(valueOrDefault(listRow.getModified(), listRow::getCreated).getTime() / MILLIS_IN_SECOND);
    }

    public static String getSharePointListVid(final Row row) {
        return RowUtils.getVid(SHARE_POINT_LIST.name(), row);
    }

    public static String getSharePointListVid(final String id) {
        return RowUtils.getVid(SHARE_POINT_LIST.name(), id);
    }

    // Describes a list item using the list message type; its id is the full path vid from the root
    // site down to the item.
    public static JavaProtocol.Office365Info.SharePointSiteList.Builder sharePointListItemRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointSiteRow sharePointSiteRow,
            final SharePointListRow sharePointListRow,
            final SharePointListItemRow sharePointListItemRow,
            final String name,
            final String path, final boolean listItemSizeIncludingAttachmentSize) {
        return sharePointListRowToProtobufBuilder(
                getFullListItemPathVid(sessionFactory, sharePointSiteRow, sharePointListRow, sharePointListItemRow),
                name,
                path,
                getListItemSize(sessionFactory, sharePointListItemRow, listItemSizeIncludingAttachmentSize),
                sharePointListItemRow.getModified(),
                sharePointListItemRow.getCreated());
    }

    // Builds a list message whose id is the full site-path vid plus the list vid, with the
    // caller's name and path.
    public static JavaProtocol.Office365Info.SharePointSiteList.Builder sharePointListRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointSiteRow sharePointSiteRow,
            final SharePointListRow sharePointListRow,
            final String name,
            final String path,
            final boolean listItemSizeIncludingAttachmentSize) {
        return sharePointListRowToProtobufBuilder(
                getFullListPathVid(sessionFactory, sharePointSiteRow, sharePointListRow),
                name,
                path,
                getListSize(sessionFactory, pointRow, sharePointListRow, listItemSizeIncludingAttachmentSize),
                sharePointListRow.getModified(),
                sharePointListRow.getCreated());
    }

    // A null size becomes 0, and the modified time falls back to created before being divided into
    // seconds; both timestamps being null would fail here.
    public static JavaProtocol.Office365Info.SharePointSiteList.Builder sharePointListRowToProtobufBuilder(
            final String id,
            final String name,
            final String path,
            final Long size,
            final Timestamp modified,
            final Timestamp created) {
        return JavaProtocol.Office365Info.SharePointSiteList.newBuilder()
                .setId(id)
                .setName(name)
                .setPath(path)
                .setSize(nonNull(size) ? size : 0)
                .setModified(valueOrDefault(modified, created).getTime() / MILLIS_IN_SECOND);
    }

    // Uses the list's display name as the message name.
    public static JavaProtocol.Office365Info.SharePointSiteList.Builder sharePointListRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final SharePointSiteRow sharePointSiteRow,
            final SharePointListRow sharePointListRow,
            final String sitePath,
            final boolean listItemSizeIncludingAttachmentSize) {
        return sharePointListRowToProtobufBuilder(
                sessionFactory, pointRow, sharePointSiteRow, sharePointListRow, sharePointListRow.getDisplayName(), sitePath, listItemSizeIncludingAttachmentSize);
    }

    // Adds the item vid to the full list path vid with a slash, giving, for sites S1 and S2, list
    // L and item I, the string /S1/S2/L/I.
    private static String getFullListItemPathVid(final SharePointSessionFactory<?, ?> sessionFactory,
                                                 final SharePointSiteRow sharePointSiteRow,
                                                 final SharePointListRow sharePointListRow,
                                                 final SharePointListItemRow sharePointListItemRow) {
        final List<String> paths = new ArrayList<>();
        paths.add(getFullListPathVid(sessionFactory, sharePointSiteRow, sharePointListRow));
        paths.add(getSharePointListItemVid(sharePointListItemRow));
        return join("/", paths);
    }

    // getFullSitePaths starts with an empty element, so joining with a slash makes the result
    // begin with a slash.
    private static String getFullListPathVid(final SharePointSessionFactory<?, ?> sessionFactory,
                                             final SharePointSiteRow sharePointSiteRow,
                                             final SharePointListRow sharePointListRow) {
        final List<String> paths = getFullSitePaths(sessionFactory, sharePointSiteRow);
        paths.add(getSharePointListVid(sharePointListRow));
        return join("/", paths);
    }

    // Returns a mutable list starting with an empty element, followed by one site vid per level
    // from the root site down to the given site.
    private static List<String> getFullSitePaths(final SharePointSessionFactory<?, ?> sessionFactory,
                                                 final SharePointSiteRow sharePointSiteRow) {
        final List<String> paths = new ArrayList<>();
        paths.add("");
        paths.addAll(
                getFullSitePathRows(sessionFactory, sharePointSiteRow)
                        .stream()
                        .map(SharePointUtils::getSharePointSiteVid)
                        .collect(Collectors.toList())
        );
        return paths;
    }

    // Joins the same segments with StringUtils.joinPath instead of a plain slash join.
    public static String getFullSitePathVid(final SharePointSessionFactory<?, ?> sessionFactory, final SharePointSiteRow sharePointSiteRow) {
        return StringUtils.joinPath(getFullSitePaths(sessionFactory, sharePointSiteRow));
    }

    // Walks up parent ids through the site DAO until a parent id is empty or a row is missing,
    // then reverses the list so the root comes first; a null site gives an empty list.
    private static List<SharePointSiteRow> getFullSitePathRows(final SharePointSessionFactory<?, ?> sessionFactory, SharePointSiteRow sharePointSiteRow) {
        final List<SharePointSiteRow> sharePointSiteRows = new ArrayList<>();
        if (nonNull(sharePointSiteRow)) {
            sharePointSiteRows.add(sharePointSiteRow);
            while (nonNull(sharePointSiteRow) && !StringUtils.isEmpty(sharePointSiteRow.getParentId())) {
                sharePointSiteRow = sessionFactory.getDaoFactory().getSharePointSiteDao().get(sharePointSiteRow.getParentId());
                if (nonNull(sharePointSiteRow)) {
                    sharePointSiteRows.add(sharePointSiteRow);
                }
            }
            Collections.reverse(sharePointSiteRows);
        }
        return sharePointSiteRows;
    }

    // Drill-down mode lists only the short fields plus Created and Modified, while the full mode
    // lists one field per column. itemIdAsFullVid chooses between the full path vid and the item's
    // own vid.
    public static JavaProtocol.Office365Info.SharePointSiteListItem.Builder sharePointListItemRowToProtobufBuilder(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final SharePointSiteRow sharePointSiteRow,
            final SharePointListRow listRow,
            final SharePointListItemRow listItemRow,
            final List<SPListField> spListFields,
            final Collection<SharePointListItemFieldRow> listItemFieldRows,
            final boolean listItemDrillingDown,
            final boolean listItemSizeIncludingAttachmentSize,
            final boolean itemIdAsFullVid) {
        JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder = JavaProtocol.Office365Info.SharePointSiteListItemFields.newBuilder();
        if (listItemDrillingDown) {
            getShortSharePointListItemFieldsProtobufRepresentation(listItemRow, spListFields, listItemFieldRows, fieldsBuilder);
        } else {
            getFullSharePointListItemFieldsProtobufRepresentation(spListFields, listItemFieldRows, fieldsBuilder);
        }
        String listItemVid = itemIdAsFullVid ? getFullListItemPathVid(sessionFactory, sharePointSiteRow, listRow, listItemRow) : getSharePointListItemVid(listItemRow);
        return JavaProtocol.Office365Info.SharePointSiteListItem.newBuilder()
                .setId(listItemVid)
                .setName(getSharePointListItemName(listRow, listItemRow))
                .setSize(getListItemSize(sessionFactory, listItemRow, listItemSizeIncludingAttachmentSize))
                .setCreatedBy(listItemRow.getCreatedByUserName())
                .setModified(valueOrDefault(listItemRow.getModified(), listItemRow.getCreated()).getTime() / MILLIS_IN_SECOND)
                .setFields(fieldsBuilder)
                .setFlags(getSharePointListItemFlags(listItemRow));
    }

    // A null stored size counts as 0; attachment size is added only when the flag says the stored
    // size does not already include it.
    private static long getListItemSize(final SharePointSessionFactory<?, ?> sessionFactory,
                                        final SharePointListItemRow listItemRow,
                                        final boolean listItemSizeIncludingAttachmentSize) {
        Long size = listItemRow.getSize();
        if (isNull(size)) {
            size = (long) 0;
        }
        if (!listItemSizeIncludingAttachmentSize) {
            size += getListItemAttachmentSize(sessionFactory, listItemRow);
        }
        return size;
    }

    // Reads the summed attachment size for the item by its row id.
    private static long getListItemAttachmentSize(SharePointSessionFactory<?, ?> sessionFactory, SharePointListItemRow listItemRow) {
        return sessionFactory.getDaoFactory().getSharePointListItemDao()
                .getListItemAttachmentSize(listItemRow.getId());
    }

    // Bit value 1 is the only flag set here; all other bits stay 0.
    private static int getSharePointListItemFlags(final SharePointListItemRow listItemRow) {
        int sharePointListItemFlags = 0;
        if (listItemRow.isAttachments()) {
            // attachments flag
            sharePointListItemFlags |= 1;
        }
        return sharePointListItemFlags;
    }

    private static void getShortSharePointListItemFieldsProtobufRepresentation(
            final SharePointListItemRow listItemRow,
            final List<SPListField> spListFields,
            final Collection<SharePointListItemFieldRow> listItemFieldRows,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder) {
        // The returned set tells addServiceFields which short columns were already written, so
        // Created and Modified are not written twice.
        final Set<SPListField> shortListItemFields = addShortListItemFields(spListFields, fieldsBuilder, listItemFieldRows);
        addServiceFields(listItemRow, fieldsBuilder, shortListItemFields);
    }

    private static Set<SPListField> addShortListItemFields(
            final List<SPListField> spListFields,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Collection<SharePointListItemFieldRow> listItemFieldRows) {
        // Chooses columns by internal name, so a column whose title differs from its internal name
        // still matches.
        final Set<SPListField> shortListItemFields = spListFields.stream()
                .filter(sPListField -> SHORT_LIST_ITEM_FIELD_SET.contains(sPListField.getInternalName()))
                .collect(Collectors.toSet());
        shortListItemFields.forEach(sPListField -> addListItemField(sPListField, fieldsBuilder, listItemFieldRows));
        return shortListItemFields;
    }

    private static void addServiceFields(
            final SharePointListItemRow listItemRow,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Set<SPListField> spListFieldSet) {
        // Adds Created before Modified, which fixes their order among the fields.
        addCreatedField(listItemRow, fieldsBuilder, spListFieldSet);
        addModifiedField(listItemRow, fieldsBuilder, spListFieldSet);
    }

    private static void addCreatedField(
            final SharePointListItemRow listItemRow,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Set<SPListField> spListFieldSet) {
        addDateTimeField(FIELD_NAME_CREATED, listItemRow.getCreated().getTime(), fieldsBuilder, spListFieldSet);
    }

    private static void addDateTimeField(
            final String fieldName,
            final long fieldValue,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Set<SPListField> spListFieldSet
    ) {
        // Created and Modified are added from the row's own timestamps only when no short field
        // has that internal name, so neither is listed twice. Created must be non-null; a null
        // Modified falls back to Created.
        if (spListFieldSet.stream().noneMatch(sPListField -> Objects.equals(sPListField.getInternalName(), fieldName))) {
            // Id and name are both the field name, and the value is the timestamp formatted by
            // dateTimeToString.
            fieldsBuilder.addField(
                    JavaProtocol.Office365Info.SharePointSiteListItemField.newBuilder()
                            .setId(fieldName)
                            .setName(fieldName)
                            .setValue(dateTimeToString(fieldValue))
            );
        }
    }

    // A new SimpleDateFormat per call because the class is not thread-safe;
    // DateFormat.format(Object) accepts a Number, so the boxed millisecond value is formatted as
    // an instant.
    private static String dateTimeToString(final long dateTime) {
        return new SimpleDateFormat(DATETIME_STRING_PATTERN).format(dateTime);
    }


    private static void addModifiedField(
            final SharePointListItemRow listItemRow,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Set<SPListField> spListFieldSet) {
        // Uses created as the modified time when the row has no modified timestamp.
        addDateTimeField(FIELD_NAME_MODIFIED, valueOrDefault(listItemRow.getModified(), listItemRow.getCreated()).getTime(), fieldsBuilder, spListFieldSet);
    }

    private static void getFullSharePointListItemFieldsProtobufRepresentation(
            final List<SPListField> spListFields,
            final Collection<SharePointListItemFieldRow> listItemFieldRows,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder) {
        // Adds one field per column, in column order, including columns that have no stored value;
        // those come out empty.
        spListFields.forEach(spListField -> addListItemField(spListField, fieldsBuilder, listItemFieldRows));
    }

    public static String getSharePointListItemVid(final Row row) {
        return RowUtils.getVid(SHARE_POINT_LIST_ITEM.name(), row);
    }

    // Falls back to the list name followed by the item's external id in brackets, so list Tasks
    // with item 7 becomes Tasks[7].
    private static String getSharePointListItemName(final SharePointListRow listRow,
                                                    final SharePointListItemRow listItemRow) {
        String name = listItemRow.getName();
        if (StringUtils.isEmpty(name)) {
            name = format("%s[%s]", listRow.getName(), listItemRow.getExternalId());
        }

        return name;
    }

    public static void addListItemField(
            final SPListField spListField,
            final JavaProtocol.Office365Info.SharePointSiteListItemFields.Builder fieldsBuilder,
            final Collection<SharePointListItemFieldRow> listItemFieldRows) {
        // Finds the stored value by the column's external id; the first matching row wins, and a
        // missing row yields an empty value.
        final String externalListColumnId = spListField.getId();
        final SharePointListItemFieldRow listItemFieldRow = listItemFieldRows.stream()
                .filter(fieldRow -> fieldRow.getExternalListColumnId().equals(externalListColumnId))
                .findFirst()
                .orElse(null);

        fieldsBuilder.addField(
                JavaProtocol.Office365Info.SharePointSiteListItemField.newBuilder()
                        .setId(externalListColumnId)
                        .setName(spListField.getTitle()) // column name as it displayed in Browser
                        .setValue(retrieveFieldValue(spListField, listItemFieldRow))
        );
    }

    // Returns the first column with that id, or null; Objects.equals lets a null id match a column
    // whose id is also null.
    public static SPListField getSpListFieldByExternalListColumnId(List<SPListField> spListFields, String externalListColumnId) {
        return spListFields.stream()
                .filter(f -> Objects.equals(f.getId(), externalListColumnId))
                .findFirst()
                .orElse(null);
    }

    // A missing row or empty value gives an empty string. The value otherwise goes through
    // StringUtils.removeDoubleQuotePrefixAndSuffix and is then formatted by the column's metadata
    // type; without a column only that first step applies.
    public static String retrieveFieldValue(final SPListField spListField,
                                            final SharePointListItemFieldRow listItemFieldRow) {
        if (isNull(listItemFieldRow) || StringUtils.isEmpty(listItemFieldRow.getValue()))
            return "";

        String result = StringUtils.removeDoubleQuotePrefixAndSuffix(listItemFieldRow.getValue());
        if (nonNull(spListField)) {
            String type = spListField.getMetadata().getType();
            switch (type) {
                // Lookup and user columns store JSON lookup objects; formatLookup reads them as an
                // array or as a single object depending on whether the column allows multiple
                // values.
                case "SP.FieldLookup":
                case "SP.FieldUser":
                    result = formatLookup(result, spListField.isAllowMultiplyValue());
                    break;
                case "SP.FieldDateTime":
                    result = formatDate(result);
                    break;
                // Only values stored from a Double are rewritten, through BigDecimal, to avoid
                // scientific notation; for example, 1.5E7 becomes 15000000.
                case "SP.FieldNumber": {
                    if (result != null) {
                        if (!result.isEmpty() && listItemFieldRow.getClassName().equals(Double.class.getName())) {
                            result = new BigDecimal(result).toPlainString();
                        }
                    }

                    break;
                }
                // Other types are formatted by internal name: Location takes its displayName from
                // JSON, and MultiLineColumn turns escaped newlines into real ones.
                default:
                    if ("Location".equals(spListField.getInternalName()))
                        result = formatLocation(result);
                    else if ("MultiLineColumn".equals(spListField.getInternalName()))
                        result = formatMultiline(result);
                    break;
            }
        }
        return result;
    }

    // Looks the column up by the row's external column id first; if none is found, only quote
    // stripping applies.
    public static String retrieveFieldValue(final List<SPListField> spListFields,
                                            final SharePointListItemFieldRow listItemFieldRow) {
        return retrieveFieldValue(getSpListFieldByExternalListColumnId(spListFields, listItemFieldRow.getExternalListColumnId()), listItemFieldRow);
    }

    // Replaces the two-character sequence backslash-n with a real newline; other escapes stay as
    // they are.
    private static String formatMultiline(final String value) {
        return value.replace("\\n", "\n");
    }

    // Unparseable JSON gives a null map and the raw value is returned; a parsed map without
    // displayName also gives the raw value.
    private static String formatLocation(final String value) {
        final Map<String, String> location = StringUtils.mapToStringMap(JsonUtils.fromJsonIgnoringErrors(value, Map.class));
        return nonNull(location) ? location.getOrDefault(PARAM_NAME_DISPLAY_NAME, value) : value;
    }

    // Parses an ISO date-time with a zone or offset and prints it as date and time in that same
    // offset, without the zone; anything that fails to parse is returned unchanged.
    private static String formatDate(final String value) {
        try {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(ZonedDateTime.parse(value));
        } catch (Throwable t) {
            return value;
        }
    }

    // Returns the input unchanged when JsonMapper cannot parse it; a multi-value lookup of A and B
    // becomes the string A,B.
    private static String formatLookup(String value, boolean isAllowMultiplyValue) {
        String result = value;
        if (isAllowMultiplyValue) {
            SPFieldLookup[] fieldLookups = JsonMapper.toSPLookupArray(value);

            if (nonNull(fieldLookups)) {
                result = Arrays.stream(fieldLookups)
                        .map(SPFieldLookup::getLookupValue)
                        .collect(Collectors.joining(","));
            }
        } else {
            SPFieldLookup fieldLookup = JsonMapper.toSPLookup(value);

            if (nonNull(fieldLookup)) {
                result = fieldLookup.getLookupValue();
            }
        }

        return result;
    }

    // A null size becomes 0, the modified time falls back to created, and the container flag comes
    // from the row.
    public static JavaProtocol.Office365Info.DriveItem.Builder listItemDriveItemRowToProtobufBuilder(final SharePointListItemDriveItemRow listItemDriveItemRow) {
        final Long size = listItemDriveItemRow.getSize();
        return JavaProtocol.Office365Info.DriveItem.newBuilder()
                .setId(getSharePointListItemDriveItemVid(listItemDriveItemRow))
                .setName(listItemDriveItemRow.getName())
                .setSize(nonNull(size) ? size : 0)
                .setModified(valueOrDefault(listItemDriveItemRow.getModified(), listItemDriveItemRow::getCreated).getTime() / MILLIS_IN_SECOND)
                .setFlags(JavaProtocolExtender.getContainerOrNothingFlag(listItemDriveItemRow.isContainer()));
    }

    public static String getSharePointListItemDriveItemVid(final Row row) {
        return RowUtils.getVid(SHARE_POINT_LIST_ITEM_DRIVE_ITEM.name(), row);
    }

    // The id joins the optional site path with the library vid. The name prefers the list display
    // name and falls back to the drive name when the list row or its display name is null.
    public static JavaProtocol.Office365Info.DriveItem.Builder driveRowToProtobufBuilder(final String fullSitePath,
                                                                                         final DriveRow driveRow,
                                                                                         final SharePointListRow listDriveRow,
                                                                                         final String path) {
        final Long size = driveRow.getUsedSize();
        return JavaProtocol.Office365Info.DriveItem
                .newBuilder()
                .setId(StringUtils.joinPathWithProbablyStartingSlash(fullSitePath, getSharePointDocumentLibraryVid(driveRow)))
                .setPath(path)
                .setName(nonNull(listDriveRow) && nonNull(listDriveRow.getDisplayName()) ? listDriveRow.getDisplayName() : driveRow.getName())
                .setSize(nonNull(size) ? size : 0)
                .setModified(valueOrDefault(driveRow.getModified(), driveRow::getCreated).getTime() / MILLIS_IN_SECOND)
                .setFlags(JavaProtocolExtender.getDocumentLibraryFlags());
    }

    // Passes a null site path, so the id is built from the library vid alone.
    public static JavaProtocol.Office365Info.DriveItem.Builder driveRowToProtobufBuilder(final DriveRow driveRow,
                                                                                         final SharePointListRow listDriveRow,
                                                                                         final String path) {
        return driveRowToProtobufBuilder(null, driveRow, listDriveRow, path);
    }

    public static String getSharePointDocumentLibraryVid(final DriveRow driveRow) {
        return RowUtils.getVid(SHARE_POINT_DOCUMENT_LIBRARY.name(), driveRow);
    }

    public static String getSharePointDocumentLibraryVid(final String id) {
        return RowUtils.getVid(SHARE_POINT_DOCUMENT_LIBRARY.name(), id);
    }

    // Uses an empty path for the message.
    public static JavaProtocol.Office365Info.DriveItem.Builder driveRowToProtobufBuilder(final DriveRow driveRow, final SharePointListRow listDriveRow) {
        return driveRowToProtobufBuilder(driveRow, listDriveRow, "");
    }

    // Reuses the OneDrive conversion and then replaces its id with a SharePoint document library
    // item vid.
    public static JavaProtocol.Office365Info.DriveItem.Builder driveItemRowToProtobufBuilder(final DriveItemRow driveItemRow) {
        return OneDriveUtil.driveItemToProtobuf(driveItemRow).setId(getSharePointDocumentLibraryItemVid(driveItemRow));
    }

    public static String getSharePointDocumentLibraryItemVid(final Row row) {
        return RowUtils.getVid(SHARE_POINT_DOCUMENT_LIBRARY_ITEM.name(), row);
    }

    // Appends the LookupId suffix, so Author becomes AuthorLookupId.
    public static String getColumnLookupIdName(final String columnName) {
        return columnName + FIELD_NAME_SUFFIX_LOOKUP_ID;
    }

    // Also true when the field is the lookup-id form of the column, so field AuthorLookupId
    // matches column Author.
    public static boolean isColumnNameEqualToFieldName(final String columnName, final String fieldName) {
        return Objects.equals(columnName, fieldName) || Objects.equals(getColumnLookupIdName(columnName), fieldName);
    }

    /**
     * Encodes the components of the given url.
     *
     * @param url - url along with query parameters
     * @return encoded string of url
     */
    public static String encodeUrl(final String url) {
        return UriComponentsBuilder.fromUriString(url).build().encode().toUriString();
    }

    // A display name shaped as title$$guid, with a valid UUID after the marker, selects the
    // GUID-based URL. Otherwise the whole name, marker included, is used as a title with its
    // single quotes doubled. Only the first two parts of the split are read.
    public static String getAttachmentInfoUrl(final String siteWebUrl, String listDisplayName, final String listItemId) {
        boolean IsByUUID = false;
        String uuid = null;
        if (listDisplayName.contains("$$")) {
            String[] parts = listDisplayName.split("\\$\\$");
            String before = (parts.length > 0) ? parts[0] : "";
            String after = (parts.length > 1) ? parts[1] : "";

            if (!(after.isEmpty()) && isValidUUID(after)) {
                IsByUUID = true;
                uuid = after;
                listDisplayName = before;
            }
        }

        if (IsByUUID) {
            return String.format(URL_PATTERN_ATTACHMENT_INFO_GUID, siteWebUrl, uuid, listItemId);
        }

        listDisplayName = getEncodedListDisplayName(listDisplayName);
        return String.format(URL_PATTERN_ATTACHMENT_INFO, siteWebUrl, listDisplayName, listItemId);
    }

    // Doubles single quotes so that O'Neil becomes O''Neil inside the OData literal; null passes
    // through as null.
    public static String getEncodedListDisplayName(final String displayName) {
        return displayName != null ? displayName.replaceAll("'", "''") : displayName;
    }

    // Strips a $$guid suffix only when there is text before the marker and the part after is a
    // valid UUID, then always addresses the list by title; the attachment name is encoded with
    // encodeNameInUrl.
    public static String getAddAttachmentUrl(final String siteWebUrl,
                                             String listDisplayName,
                                             final String listItemId,
                                             final String attachmentName) {
        if (listDisplayName.contains("$$")) {
            String[] parts = listDisplayName.split("\\$\\$");
            String before = (parts.length > 0) ? parts[0] : "";
            String after = (parts.length > 1) ? parts[1] : "";

            if (!(before.isEmpty()) && isValidUUID(after)) {
                listDisplayName = before;
            }
        }

        return String.format(URL_PATTERN_ADD_ATTACHMENT,
                siteWebUrl,
                convertSafeTitle(listDisplayName),
                listItemId,
                encodeNameInUrl(attachmentName));
    }
    
    // Same quote doubling as getEncodedListDisplayName, but a null title throws
    // NullPointerException.
    public static String convertSafeTitle(String title) {
        return title.replaceAll("'", "''");
    }

    // Delegates to SharePointOnlineUtils with its name-specific character encoding table.
    public static String encodeNameInUrl(final String name) {
        return SharePointOnlineUtils.replaceCharacters(name, SharePointOnlineUtils.NAME_SPECIFIC_CHARACTER_ENCODING);
    }

    // Posts to the site's contextinfo endpoint with the token pair and parses the reply with
    // readXRequestDigest; a SharePointOnlineServiceException is wrapped in an unchecked
    // RuntimeException.
    public static XRequestDigest getXRequestDigest(final Pair<String, String> accessToken,
                                                   final String siteWebUrl) {
        try {
            return new SharePointOnlineHelper().readFromPostInputStream(accessToken,
                getDigestUrl(siteWebUrl),
                SharePointUtils::readXRequestDigest);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException((e));
        }
    }

    private static String getDigestUrl(final String siteWebUrl) {
        return String.format(URL_PATTERN_GET_DIGEST, siteWebUrl);
    }

    // Keeps the protocol and the authority (host, with any port and user info) and drops path,
    // query and fragment; a malformed URL is rethrown as a RuntimeException.
    public static String getProtocolAndAuthorityFromUrl(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        String protocol = url.getProtocol();
        String authority = url.getAuthority();
        return String.format("%s://%s", protocol, authority);
    }

    // Parses the reply with the Spring ObjectMapper bean. The reply must contain d, then
    // GetContextWebInformation, holding a string digest and an integer timeout, otherwise the
    // casts or map reads fail.
    private static XRequestDigest readXRequestDigest(final InputStream inputStream) {
        Map<?, ?> map;
        try {
            map = ApplicationContextProvider.getBean(ObjectMapper.class).readValue(inputStream, Map.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final Map<?, ?> d = (Map<?, ?>) map.get(PARAM_NAME_D);
        final Map<?, ?> getContextWebInformation = (Map<?, ?>) d.get(PARAM_NAME_GET_CONTEXT_WEB_INFORMATION);
        return new XRequestDigest(
                (String) getContextWebInformation.get(PARAM_NAME_FORM_DIGEST_VALUE),
                (Integer) getContextWebInformation.get(PARAM_NAME_FORM_DIGEST_TIMEOUT_SECONDS));
    }

    // The regex removes a trailing $$ followed by 36 hex or dash characters before the quotes are
    // doubled, so a title with a GUID suffix is addressed by its plain title.
    public static String getDelAttachmentUrl(final String siteWebUrl,
                                             final String listDisplayName,
                                             final String listItemId,
                                             final String attachmentName) {
        return String.format(URL_PATTERN_DEL_ATTACHMENT, siteWebUrl, getEncodedListDisplayName(listDisplayName.replaceAll("\\$\\$[0-9a-fA-F-]{36}$", "")), listItemId, encodeNameInUrl(attachmentName));
    }

    // Returns null for a null URL; otherwise the host is passed to the graph utility's
    // getSharepointComPrefix, and a malformed URL is rethrown as a RuntimeException.
    public static String extractDomainFromSharePointSiteWebUrl(final String siteWebUrl) {
        String domain = null;
        if (nonNull(siteWebUrl)) {
            URL url;
            try {
                url = new URL(siteWebUrl);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            domain = com.company.product.libs.office365.services.graph.utils.SharePointUtils.getSharepointComPrefix(url.getHost());
        }
        return domain;
    }

    // Compares the unique-values flag and each type facet, stopping at the first difference.
    // Properties outside these facets, such as the column's name, are not compared.
    public static boolean sharePointColumnDefinitionTypeEquals(
            final SharePointColumnDefinition sharePointColumnDefinition1,
            final SharePointColumnDefinition sharePointColumnDefinition2
    ) {
        return sharePointColumnDefinition1.isEnforceUniqueValues() == sharePointColumnDefinition2.isEnforceUniqueValues()
                && calculatedColumnEquals(sharePointColumnDefinition1.getCalculated(), sharePointColumnDefinition2.getCalculated())
                && choiceColumnEquals(sharePointColumnDefinition1.getChoice(), sharePointColumnDefinition2.getChoice())
                && currencyColumnEquals(sharePointColumnDefinition1.getCurrency(), sharePointColumnDefinition2.getCurrency())
                && dateTimeColumnEquals(sharePointColumnDefinition1.getDateTime(), sharePointColumnDefinition2.getDateTime())
                && geolocationColumnEquals(sharePointColumnDefinition1.getGeolocation(), sharePointColumnDefinition2.getGeolocation())
                && lookupColumnEquals(sharePointColumnDefinition1.getLookup(), sharePointColumnDefinition2.getLookup())
                && booleanColumnEquals(sharePointColumnDefinition1.getMsGraphBoolean(), sharePointColumnDefinition2.getMsGraphBoolean())
                && numberColumnEquals(sharePointColumnDefinition1.getNumber(), sharePointColumnDefinition2.getNumber())
                && personOrGroupColumnEquals(sharePointColumnDefinition1.getPersonOrGroup(), sharePointColumnDefinition2.getPersonOrGroup())
                && textColumnEquals(sharePointColumnDefinition1.getText(), sharePointColumnDefinition2.getText());
    }

    // Each facet check below passes when both values are null, or when both are non-null and every
    // listed property is equal; one null and one non-null always fails.
    private static boolean calculatedColumnEquals(final CalculatedColumn calculated1, final CalculatedColumn calculated2) {
        return ((isNull(calculated1) && isNull(calculated2))
                || ((nonNull(calculated1) && nonNull(calculated2))
                && Objects.equals(calculated1.oDataType, calculated2.oDataType)
                && Objects.equals(calculated1.format, calculated2.format)
                && Objects.equals(calculated1.formula, calculated2.formula)
                && Objects.equals(calculated1.outputType, calculated2.outputType)));
    }

    // Only the data type, free-text entry and display mode are compared for choice columns.
    private static boolean choiceColumnEquals(final ChoiceColumn choice1, final ChoiceColumn choice2) {
        return ((isNull(choice1) && isNull(choice2))
                || ((nonNull(choice1) && nonNull(choice2))
                && Objects.equals(choice1.oDataType, choice2.oDataType)
                && Objects.equals(choice1.allowTextEntry, choice2.allowTextEntry)
                && Objects.equals(choice1.displayAs, choice2.displayAs)));
    }

    private static boolean currencyColumnEquals(final CurrencyColumn currency1, final CurrencyColumn currency2) {
        return ((isNull(currency1) && isNull(currency2))
                || ((nonNull(currency1) && nonNull(currency2))
                && Objects.equals(currency1.oDataType, currency2.oDataType)
                && Objects.equals(currency1.locale, currency2.locale)));
    }

    private static boolean dateTimeColumnEquals(final DateTimeColumn dateTime1, final DateTimeColumn dateTime2) {
        return ((isNull(dateTime1) && isNull(dateTime2))
                || ((nonNull(dateTime1) && nonNull(dateTime2))
                && Objects.equals(dateTime1.oDataType, dateTime2.oDataType)
                && Objects.equals(dateTime1.displayAs, dateTime2.displayAs)
                && Objects.equals(dateTime1.format, dateTime2.format)));
    }

    private static boolean defaultColumnValueEquals(final DefaultColumnValue defaultValue1, final DefaultColumnValue defaultValue2) {
        return ((isNull(defaultValue1) && isNull(defaultValue2))
                || ((nonNull(defaultValue1) && nonNull(defaultValue2))
                && Objects.equals(defaultValue1.oDataType, defaultValue2.oDataType)
                && Objects.equals(defaultValue1.formula, defaultValue2.formula)
                && Objects.equals(defaultValue1.value, defaultValue2.value)));
    }

    private static boolean geolocationColumnEquals(final GeolocationColumn geolocation1, final GeolocationColumn geolocation2) {
        return ((isNull(geolocation1) && isNull(geolocation2))
                || ((nonNull(geolocation1) && nonNull(geolocation2))
                && Objects.equals(geolocation1.oDataType, geolocation2.oDataType)));
    }

    // Lookup columns must also agree on their source column name and primary lookup column id.
    private static boolean lookupColumnEquals(final LookupColumn lookup1, final LookupColumn lookup2) {
        return ((isNull(lookup1) && isNull(lookup2))
                || ((nonNull(lookup1) && nonNull(lookup2))
                && Objects.equals(lookup1.oDataType, lookup2.oDataType)
                && Objects.equals(lookup1.allowMultipleValues, lookup2.allowMultipleValues)
                && Objects.equals(lookup1.allowUnlimitedLength, lookup2.allowUnlimitedLength)
                && Objects.equals(lookup1.columnName, lookup2.columnName)
                && Objects.equals(lookup1.primaryLookupColumnId, lookup2.primaryLookupColumnId)));
    }

    private static boolean booleanColumnEquals(final BooleanColumn boolean1, final BooleanColumn boolean2) {
        return ((isNull(boolean1) && isNull(boolean2))
                || ((nonNull(boolean1) && nonNull(boolean2))
                && Objects.equals(boolean1.oDataType, boolean2.oDataType)));
    }

    // Number columns compare decimal places, display mode and both bounds as well as the data
    // type.
    private static boolean numberColumnEquals(final NumberColumn number1, final NumberColumn number2) {
        return ((isNull(number1) && isNull(number2))
                || ((nonNull(number1) && nonNull(number2))
                && Objects.equals(number1.oDataType, number2.oDataType)
                && Objects.equals(number1.decimalPlaces, number2.decimalPlaces)
                && Objects.equals(number1.displayAs, number2.displayAs)
                && Objects.equals(number1.maximum, number2.maximum)
                && Objects.equals(number1.minimum, number2.minimum)));
    }

    private static boolean personOrGroupColumnEquals(final PersonOrGroupColumn personOrGroup1, final PersonOrGroupColumn personOrGroup2) {
        return ((isNull(personOrGroup1) && isNull(personOrGroup2))
                || ((nonNull(personOrGroup1) && nonNull(personOrGroup2))
                && Objects.equals(personOrGroup1.oDataType, personOrGroup2.oDataType)
                && Objects.equals(personOrGroup1.allowMultipleSelection, personOrGroup2.allowMultipleSelection)
                && Objects.equals(personOrGroup1.chooseFromType, personOrGroup2.chooseFromType)
                && Objects.equals(personOrGroup1.displayAs, personOrGroup2.displayAs)));
    }

    private static boolean textColumnEquals(final TextColumn text1, final TextColumn text2) {
        return ((isNull(text1) && isNull(text2))
                || ((nonNull(text1) && nonNull(text2))
                && Objects.equals(text1.oDataType, text2.oDataType)
                && Objects.equals(text1.allowMultipleLines, text2.allowMultipleLines)
                && Objects.equals(text1.appendChangesToExistingText, text2.appendChangesToExistingText)
                && Objects.equals(text1.linesForEditing, text2.linesForEditing)
                && Objects.equals(text1.maxLength, text2.maxLength)
                && Objects.equals(text1.textType, text2.textType)));
    }

    // A missing or null Attachments field means false; a value that is not a JSON boolean throws.
    public static boolean isAttachments(final ListItem listItem) {
        boolean attachments = false;
        // A list item with null fields is treated as having no attachments.
        final Map<String, ?> fields = isNull(listItem.fields) ? null : listItem.fields.additionalDataManager();
        if (nonNull(fields)) {
            final Object attachmentsJsonElement = fields.get(FIELD_NAME_ATTACHMENTS);
            if (nonNull(attachmentsJsonElement)) {
                attachments = ((JsonElement) attachmentsJsonElement).getAsBoolean();
            }
        }
        return attachments;
    }

    // Builds request criteria unless the caller passes them, downloads the content, and on 200
    // streams it into file storage under a new attachment row id. The size is added to the session
    // totals and to the stored list item size. A 401 on the first attempt is retried once with a
    // refreshed token; any other outcome logs a warning and throws.
    public static SharePointListItemAttachmentRow downloadAndSaveAttachment(
            final SharePointSessionFactory<?, ?> sessionFactory,
            final PointRow pointRow,
            final String listItemId,
            final String contentUrl,
            final String name,
            final String webUrl,
            final GateCriteria criteriaPassed
    ) {
        final GateCriteria criteria;
        if (isNull(criteriaPassed)) {
            // The URL is encoded, JSON verbose output is requested, and both timeouts use the
            // value RestUtil gives for attempt 2.
            criteria = GateCriteria.create(encodeUrl(contentUrl))
                    .setHeader("Accept", "application/json;odata=verbose")
                    .setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
                    .setReadTimeout(RestUtil.getTimeoutByAttempt(2))
                    .setSessionFactory(sessionFactory);

            // Without a client secret the request uses an OAuth2 bearer token for the tenant's
            // base site URL; with one, it sends the access token as a cookie on a default Apache
            // client.
            if (StringUtils.isEmpty(SessionUtil.getClientSecret(sessionFactory))) {
                final String resource = getBaseSiteUrl(contentUrl);
                criteria.setHeader(
                        "Authorization",
                        sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(false, resource, null));
                criteria.setResource(resource);
            } else {
                criteria.setHeader("Cookie",
                        SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(sessionFactory.getGateFactory()
                                .getSharePointListItemAttachmentGate()
                                .getCurrentAccessToken(contentUrl))
                );
                criteria.setHttpClient(HttpClients.createDefault());
            }
        } else {
            criteria = criteriaPassed;
        }

        // Reads the body as a stream; the try-with-resources below closes it on every path, the
        // retry included.
        final ResponseEntity<InputStream> responseEntity = RestUtil.result(criteria, InputStream.class);
        final HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();

        try (final InputStream inputStream = responseEntity.getBody()) {
            if (Objects.equals(statusCode, HttpStatus.OK)) {
                final SharePointListItemAttachmentRow attachmentRow = new SharePointListItemAttachmentRow();
                // The id is generated before the save because the file DAO stores the blob against
                // this row.
                attachmentRow.generateId(sessionFactory);
                final long size = sessionFactory.getDaoFactory().getFileDao().save(
                        inputStream,
                        pointRow,
                        attachmentRow,
                        BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
                // Total and processed sizes grow by the same amount, since the bytes are counted
                // as they are saved.
                sessionFactory.getTotalSize().addAndGet(size);
                sessionFactory.getProcessedSize().addAndGet(size);
                attachmentRow.setSize(size);
                considerAttachmentSizeAsPartOfListItemSize(sessionFactory, listItemId, size);
                return attachmentRow;
            } else if (Objects.equals(statusCode, HttpStatus.UNAUTHORIZED) && isNull(criteriaPassed)) {
                // Retries once with a freshly issued OAuth2 token instead of the cookie
                criteria.getHeaders().remove("Cookie");
                // The first argument true asks the OAuth2 gate for a fresh token, using the
                // resource and grant type kept on the criteria; the recursive call passes these
                // criteria, so a second 401 is not retried.
                criteria.setHeader(
                        "Authorization",
                        criteria.getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(
                                true, criteria.getResource(), criteria.getGrantType()));
                return downloadAndSaveAttachment(sessionFactory, pointRow, listItemId, contentUrl, name, webUrl, criteria);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Reached for any status other than 200, and for a 401 that follows a retry; the warning
        // carries the location, the web URL and the status with its reason phrase before the
        // exception is thrown.
        sessionFactory.addWarning(NotificationService.ID.error276, new ExtendedInfo()
                .setLocation(getLocation(webUrl))
                .setInternalId(webUrl)
                .setDateTime(DateTime.now())
                .setSourceObject(name)
                .setSystemErrorCode(NotificationService.ID.error276.name())
                .setErrorDescription(statusCode.value() + " " + statusCode.getReasonPhrase()));
        throw CommonException.build(MSG_CANNOT_RECEIVE_ATTACHMENT_CONTENT, contentUrl, statusCode);
    }

    // Returns what follows the first occurrence of sites (5 characters), so a/sites/team gives
    // /team; a URL without it is returned whole.
    public static String getLocation(String webUrl) {
        final int sitesIndex = webUrl.indexOf("sites");
        return sitesIndex < 0 ? webUrl : webUrl.substring(sitesIndex + 5);
    }

    // Fills the sharepoint.site.url.template property with the domain prefix extracted from the
    // URL.
    public static String getBaseSiteUrl(final String siteWebUrl) {
        return format(
                ApplicationContextProvider.getRequiredProperty("sharepoint.site.url.template"),
                extractDomainFromSharePointSiteWebUrl(siteWebUrl));
    }

    // Adds the downloaded attachment's size to the list item's stored size in the DAO.
    private static void considerAttachmentSizeAsPartOfListItemSize(SharePointSessionFactory<?, ?> sessionFactory, String listItemId, long attachmentSize) {
        sessionFactory.getDaoFactory().getSharePointListItemDao()
                .addToListItemSize(listItemId, attachmentSize);
    }

    // If getSharePointOnlineServiceException finds one for t, it is rethrown as a new
    // SharePointOnlineServiceException built from it. Anything else is rethrown as a
    // RuntimeException holding t's cause, or t itself when t has none.
    public static <R> R execSharePointOnlineServiceExceptionSupplier(final Supplier<R> supplier) throws SharePointOnlineServiceException {
        try {
            return supplier.get();
        } catch (Throwable t) {
            final SharePointOnlineServiceException sharePointOnlineServiceException = getSharePointOnlineServiceException(t);
            if (nonNull(sharePointOnlineServiceException)) {
                throw new SharePointOnlineServiceException(sharePointOnlineServiceException);
            }
            throw new RuntimeException(nonNull(t.getCause()) ? t.getCause() : t);
        }
    }

    // Drops the item segment and returns the segment before it, still carrying its vid prefix; for
    // /S/L/I it returns L.
    public static String getListIdFromListItemIdPath(final String path) {
        return SharePointUtils.getLeafPathItem(SharePointUtils.removeLeafPathItem(path));
    }

    // Returns the id from the last path segment carrying the site type prefix, as
    // RowUtils.getIdByLastVidPrefix resolves it; the two helpers below do the same for library and
    // library item prefixes.
    public static String getSiteId(final String path) {
        return RowUtils.getIdByLastVidPrefix(path, SHARE_POINT_SITE.name());
    }


    public static String getDocumentLibraryId(final String path) {
        return RowUtils.getIdByLastVidPrefix(path, SHARE_POINT_DOCUMENT_LIBRARY.name());
    }

    public static String getDocumentLibraryItemId(final String path) {
        return RowUtils.getIdByLastVidPrefix(path, SHARE_POINT_DOCUMENT_LIBRARY_ITEM.name());
    }

    // True when the path holds at least one segment with the document library item prefix.
    public static boolean isDocumentLibraryItemId(final String path) {
        return nonNull(getDocumentLibraryItemId(path));
    }

    // Retags the first non-empty segment as a library vid and every later one as a library item
    // vid, keeping each id; segments with ids a, b and c become library a, item b, item c. A path
    // with no segments is returned unchanged.
    public static String getSharePointDocumentLibraryItemPathVid(final String fullVidPath) {
        String result = fullVidPath;

        final String[] pathItems = StringUtils.splitNotEmptyPath(fullVidPath);
        final int pathItemsLength = pathItems.length;
        if (pathItemsLength > 0) {
            pathItems[0] = RowUtils.getVid(SHARE_POINT_DOCUMENT_LIBRARY.name(), RowUtils.getVidId(pathItems[0]));
            for (int i = 1; i < pathItemsLength; i++) {
                pathItems[i] = RowUtils.getVid(SHARE_POINT_DOCUMENT_LIBRARY_ITEM.name(), RowUtils.getVidId(pathItems[i]));
            }
            result = StringUtils.joinPath(pathItems);
        }

        return result;
    }

    // Fills the web endpoint pattern with the site web URL.
    public static String getSiteInfoUrl(final String siteWebUrl) {
        return String.format(URL_PATTERN_SHARE_POINT__API_GET_SITE_INFO, siteWebUrl);
    }

    // Reads the owner of the site's default drive and returns the user's display name, else the
    // group's, else null; a site whose drive cannot be converted gives null.
    public static String getSiteOwnerInfo(final Site site) {
        final Drive drive = Drive.from(site.drive);
        if (nonNull(drive)) {
            final Identity owner = drive.getOwner();
            final User user = owner.getUser();

            if (nonNull(user)) {
                return user.getDisplayName();
            } else {
                final User group = owner.getGroup();
                if (nonNull(group)) {
                    return group.getDisplayName();
                }
            }
        }

        return null;
    }

    // Parses stored owner info JSON into a string map with JsonUtils; the getters below read
    // email, id or displayName from it and return null when the map is null.
    public static Map<String, String> readSiteOwnerInfoAsMap(final String siteOwnerInfo) {
        return JsonUtils.readJsonStringMap(siteOwnerInfo);
    }

    public static String getSiteOwnerInfoParamValue(final String siteOwnerInfo, final String paramName) {
        return getSiteOwnerInfoParamValue(readSiteOwnerInfoAsMap(siteOwnerInfo), paramName);
    }

    public static String getSiteOwnerInfoParamValue(final Map<String, String> siteOwnerInfoMap, final String paramName) {
        return nonNull(siteOwnerInfoMap) ? siteOwnerInfoMap.get(paramName) : null;
    }

    public static String getSiteOwnerInfoEmail(final String siteOwnerInfo) {
        return getSiteOwnerInfoParamValue(siteOwnerInfo, PARAM_NAME_EMAIL);
    }

    public static String getSiteOwnerInfoId(final String siteOwnerInfo) {
        return getSiteOwnerInfoParamValue(siteOwnerInfo, PARAM_NAME_LOWERCASE_ID);
    }

    public static String getSiteOwnerInfoDisplayName(final String siteOwnerInfo) {
        return getSiteOwnerInfoParamValue(siteOwnerInfo, PARAM_NAME_DISPLAY_NAME);
    }

    // True only for a non-null template starting with the personal-site prefix.
    public static boolean isPersonalSiteWebTemplate(final String webTemplate) {
        return nonNull(webTemplate) && webTemplate.startsWith(WEB_TEMPLATE_PERSONAL_SITE_PREFIX);
    }

    // True when any SharePoint REST exception found has status 403; the next method does the same
    // for 401.
    public static boolean isSharePointOnlineServiceExceptionForbidden(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.FORBIDDEN.value());
    }

    public static boolean isSharePointOnlineServiceExceptionUnauthorized(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionStatusCode(throwable, HttpStatus.UNAUTHORIZED.value());
    }

    // Same $$guid handling as getAttachmentInfoUrl, pointing at the item's comments collection.
    public static String getListItemCommentsUrl(final String siteWebUrl, String listDisplayName, final String listItemId) {
        boolean IsByUUID = false;
        String uuid = null;
        if (listDisplayName.contains("$$")) {
            String[] parts = listDisplayName.split("\\$\\$");
            String before = (parts.length > 0) ? parts[0] : "";
            String after = (parts.length > 1) ? parts[1] : "";

            if (!(after.isEmpty()) && isValidUUID(after)) {
                IsByUUID = true;
                uuid = after;
                listDisplayName = before;
            }
        }

        if (IsByUUID) {
            return String.format(URL_PATTERN_LIST_ITEM_COMMENTS_BY_UUID, siteWebUrl, uuid, listItemId);
        }

        listDisplayName = getEncodedListDisplayName(listDisplayName);
        return String.format(URL_PATTERN_LIST_ITEM_COMMENTS, siteWebUrl, listDisplayName, listItemId);
    }

    // Strips a trailing $$guid from the display name, doubles quotes, and adds the comment id.
    public static String getListItemCommentsIdUrl(final String siteWebUrl, final String listDisplayName, final String listItemId, final String id) {
        return String.format(URL_PATTERN_LIST_ITEM_COMMENTS_ID, siteWebUrl, getEncodedListDisplayName(listDisplayName.replaceAll("\\$\\$[0-9a-fA-F-]{36}$", "")), listItemId, id);
    }

    // Builds the views URL from the display name with doubled quotes; no $$guid suffix is removed
    // here.
    public static String getListViewUrl(final String siteWebUrl, final String listDisplayName) {
        return String.format(URL_PATTERN_SHARE_POINT__API_GET_LIST_VIEWS, siteWebUrl, getEncodedListDisplayName(listDisplayName));
    }

    // Reads the configured service list names and display names from the property holder.
    public static boolean isServiceList(final SharePointPropertyHolder sharePointPropertyHolder, final String listName, final String listDisplayName) {
        return isServiceList(
                sharePointPropertyHolder.getServiceListNames(),
                sharePointPropertyHolder.getServiceListDisplayNames(),
                listName,
                listDisplayName);
    }

    // Matches the list name against names and the display name against display names, ignoring
    // case; null arrays and null entries are skipped.
    public static boolean isServiceList(final String[] serviceListNames, final String[] serviceListDisplayNames, final String listName, final String listDisplayName) {
        return (nonNull(serviceListNames) && Arrays.stream(serviceListNames)
                .filter(Objects::nonNull)
                .anyMatch(serviceListName -> serviceListName.equalsIgnoreCase(listName)))
                || (nonNull(serviceListDisplayNames) && Arrays.stream(serviceListDisplayNames)
                .filter(Objects::nonNull)
                .anyMatch(serviceDisplayListName -> serviceDisplayListName.equalsIgnoreCase(listDisplayName)));
    }

    // Returns null for null input. Otherwise it collects writable column names except MetaInfo,
    // adds the LookupId form for lookup and person columns, and always adds ParentID; for example,
    // Title plus person column Owner gives Title, Owner, OwnerLookupId and ParentID.
    public static Set<String> getSharePointColumnDefinitionNames(final List<SharePointColumnDefinition> columnDefinitions) {
        Set<String> columnNames = null;

        Set<SharePointColumnDefinition> startColumnDefinitions;
        if (nonNull(columnDefinitions)) {
            startColumnDefinitions = columnDefinitions.stream()
                    .filter(c ->
                            !c.isReadOnly() && !Objects.equals(c.getName(), SharePointUtils.FIELD_NAME_META_INFO)
                    ).collect(Collectors.toSet());

            columnNames = new HashSet<>();
            for (SharePointColumnDefinition columnDefinition : startColumnDefinitions) {
                String columnName = columnDefinition.getName();
                columnNames.add(columnName);

                if (nonNull(columnDefinition.getLookup()) || nonNull(columnDefinition.getPersonOrGroup())) {
                    columnNames.add(getColumnLookupIdName(columnName));
                }
            }
            columnNames.add(SharePointUtils.FIELD_NAME_PARENT_ID);
        }

        return columnNames;
    }

    // Same name collection as getSharePointColumnDefinitionNames, applied to stored column rows.
    public static Set<String> getSharePointListColumnRowNames(final List<SharePointListColumnRow> columnRows) {
        Set<String> columnNames = null;

        Set<SharePointListColumnRow> startColumnRows;
        if (nonNull(columnRows)) {
            startColumnRows = columnRows.stream()
                    .filter(c ->
                            !c.isReadOnly() && !Objects.equals(c.getName(), SharePointUtils.FIELD_NAME_META_INFO)
                    ).collect(Collectors.toSet());

            columnNames = new HashSet<>();
            for (SharePointListColumnRow columnRow : startColumnRows) {
                String columnName = columnRow.getName();
                columnNames.add(columnName);

                if (nonNull(columnRow.getLookup()) || nonNull(columnRow.getPersonOrGroup())) {
                    columnNames.add(getColumnLookupIdName(columnName));
                }
            }
            columnNames.add(SharePointUtils.FIELD_NAME_PARENT_ID);
        }

        return columnNames;
    }

    // Returns null for a null or empty set, which getListItem treats as expanding all fields;
    // otherwise fields followed by GraphUtils's select section.
    public static String getFieldsSelectSection(final Set<String> columnNames) {
        String fieldsSelectSection = null;
        if (nonNull(columnNames) && !columnNames.isEmpty()) {
            fieldsSelectSection = FIELD_NAME_FIELDS + GraphUtils.getSelectSection(columnNames);
        }
        return fieldsSelectSection;
    }

    // The session factory must be a SharePoint one whose gate factory is a SharePointGateFactory,
    // or the casts throw ClassCastException.
    public static SharePointApiGate getSharePointApiGate(final SessionFactory<?, ?> sessionFactory) {
        return ((SharePointGateFactory) ((SharePointSessionFactory) sessionFactory).getGateFactory()).getSharePointApiGate();
    }

    public static boolean isSharePointOnlineServiceExceptionColumnAttachmentsDoesNotExist(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionColumnDoesNotExist(throwable, FIELD_NAME_ATTACHMENTS);
    }

    // Requires status 400 and the missing-column message for this column; each test scans the
    // exception list on its own, so they may match different exceptions.
    public static boolean isSharePointOnlineServiceExceptionColumnDoesNotExist(final Throwable throwable, final String columnName) {
        return isSharePointOnlineServiceExceptionBadRequestStatusCode(throwable)
                && isSharePointOnlineServiceExceptionMessage(throwable, format(ERROR_MESSAGE_COLUMN_DOES_NOT_EXIST, columnName));
    }

    // Both message parts must appear, each checked across all SharePoint REST exceptions found.
    public static boolean isColumnDoesNotExistException(final Throwable throwable) {
        return isSharePointOnlineServiceExceptionMessage(throwable, MSG_COLUMN) &&
                isSharePointOnlineServiceExceptionMessage(throwable, MSG_IT_MAY_HAVE_BEEN_DELETED_BY_ANOTHER_USER);
    }

    // The stub's id joins item id, image name and the list's blob file name with hyphens; for
    // example, 7, a.png and b give 7-a.png-b.
    public static Row getImageStub(
            final SessionFactory<?, ?> sessionFactory,
            final SharePointListRow sharePointListRow,
            final String itemId,
            final String imageName
    ) {
        final PointRow stub = new PointRow();
        stub.setId(String.join("-",
                itemId,
                imageName,
                sessionFactory.getDaoFactory().getFileDao().getBlobFileName(sharePointListRow)
        ));

        return stub;
    }

    // Parses the point's version and compares it with the minimal build version through
    // Version.greaterThen.
    public static boolean canExistSitePermission(final PointRow pointRow) {
        return Version.parse(pointRow.getVersion())
                .greaterThen(MINIMAL_BUILD_VERSION_SITE_PERMISSION);
    }

    // Null gives false; otherwise the result is whatever UUID.fromString accepts without throwing
    // IllegalArgumentException.
    public static boolean isValidUUID(final String value) {
        if (value == null) return false;

        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
