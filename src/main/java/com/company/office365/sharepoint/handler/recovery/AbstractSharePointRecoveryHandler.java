/*
 * Provides the shared machinery for recovering SharePoint content from a savepoint into a target
 * site. It reads the recovery type, overwrite behaviour, target and source savepoint during init.
 * doHandle then runs recoverSharePointItem once per object path, turning each failure into a text
 * description. Subclasses resolve the target site and list through
 * obtainTargetExternalSiteAndList. That method matches the backed-up list to a same-named list on
 * the target site. When their column structures differ, it creates a renamed copy instead,
 * retrying with a configured default template if SharePoint rejects the original one.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.gate.CacheableGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.handler.GateCacher;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.SharePointErrorHandlingProvider;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.recovery.data.ItemObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListCreatingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.SiteAndListObtainingResult;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.SPFieldUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.company.product.util.ThrowableUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.convert.ConversionService;

/**
 * Base for SharePoint recovery handlers; subclasses override recoverSharePointItem and reuse the
 * site/list resolution helpers, and init must run before doHandle so the session factory and
 * recovery settings are populated.
 */
public abstract class AbstractSharePointRecoveryHandler
        extends AbstractHandler<String, SharePointSessionFactory<?, ?>>
        implements SharePointHandler<String>, SharePointErrorHandlingProvider {
  /**
   * Message patterns below are filled positionally with String.format, so argument order at each
   * call site must match the placeholder order.
   */
  private static final String MSG_INVALID_SITE_ID = "Invalid site id \"%s\"!";
  private static final String MSG_INVALID_LIST_ID = "Invalid list id \"%s\"!";
  private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_ITEMS_BECAUSE_SITE_DOES_NOT_EXIST =
          "It is impossible to recover item(s) because the target site with site id \"%s\" does not exist";
  private static final String MSG_START_TO_RECOVER_DATA_FROM_SITE =
          "Start to recover data from the site with site id: \"%s\", name: \"%s\", display name: \"%s\", WEB URL: \"%s\"";
  private static final String MSG_START_TO_RECOVER_DATA_TO_SITE =
          "Start to recover data to the site with site id: \"%s\", name: \"%s\", display name: \"%s\", WEB URL: \"%s\"";
  private static final String MSG_OBTAINING_DATA_FOR_LIST = "Obtaining data for the list with site id: \"%s\", site name: \"%s\", site display name: \"%s\", site WEB URL: \"%s\", list name (display name): \"%s\"";
  private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_BECAUSE_OF_INVALID_LIST_TEMPLATE = "%s: It is impossible to recover list with display name: \"%s\" to the site with site id: \"%s\" because of the invalid list template: \"%s\"";
  private static final String MSG_TRY_TO_RECOVER_LIST_USING_DEFAULT_LIST_TEMPLATE = "Let's try to recover list with display name: \"%s\" using default list template: \"%s\"";
  /**
   * Holds gates registered through addToCacheableGateSet; doHandle clears it in a finally block so
   * cached gate state never outlives one handle run.
   */
  private final GateCacher gateCacher = new GateCacher();

  private ErrorHandler errorHandler;

  private RecoveryType recoveryType;
  protected OverwriteBehaviour overwriteBehaviour;
  protected PointRow pointRow;
  /**
   * Target site external id used when recovery is not to the original location; see
   * getCustomExternalSiteId.
   */
  private String recoveryTarget;
  /**
   * When null, doHandle performs a single recovery with a null path instead of iterating.
   */
  private Set<String> objectPaths;

  @Autowired
  protected SharePointPropertyHolder sharePointPropertyHolder;

  public final ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  @Autowired
  @Qualifier("sharePointErrorHandlerImpl")
  protected void setErrorHandler(final ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  @Override
  protected String doHandle() {
    try {
      // With paths, each one is recovered in turn and successes (null) are dropped, so the result
      // is the newline-joined error descriptions; e.g. paths a, b, c where only b fails with
      // "Access denied" yields "Access denied", and all successes yield an empty string rather
      // than null.
      return Objects.nonNull(objectPaths)
              ? objectPaths.stream()
              .map(this::doItemRecovery)
              .filter(Objects::nonNull)
              .collect(Collectors.joining("\n"))
              : doItemRecovery(null);
    } finally {
      // Runs even when recovery throws, so gates cached during this run are released on every exit
      // path.
      gateCacher.clearGateCache();
    }
  }

  @Override
  public void init(final SharePointSessionFactory<?, ?> sessionFactory) {
    // Must come first: every getSessionFactory() call below depends on the factory stored by the
    // parent init.
    super.init(sessionFactory);

    // valueOf throws IllegalArgumentException if the stored value does not name an enum constant,
    // so init fails before any recovery starts.
    recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
    overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
    recoveryTarget = ProtobufUtil.getRecoveryTarget(getSessionFactory());
    pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());

    // Relies on setter injection having already supplied errorHandler; init called on an
    // uninjected instance would fail here.
    errorHandler.setSessionFactory(sessionFactory);
  }

  public void init(final SharePointSessionFactory<?, ?> sessionFactory, final Set<String> objectPaths) {
    init(sessionFactory);
    // Assigned after init so the single-argument init never clears or overwrites the paths.
    this.objectPaths = objectPaths;
  }

  protected boolean isRecoveryToOriginalLocation() {
    return recoveryType == RecoveryType.ORIGINAL;
  }

  protected boolean isBehaviourOverwrite() {
    return (overwriteBehaviour == OverwriteBehaviour.OVERWRITE);
  }

  protected boolean isBehaviourRename() {
    return (overwriteBehaviour == OverwriteBehaviour.RENAME);
  }

  protected boolean isBehaviourSkip() {
    return (overwriteBehaviour == OverwriteBehaviour.SKIP);
  }

  /**
   * Returns null when the item recovers cleanly and a non-empty description otherwise, which is
   * what lets doHandle filter successes with nonNull.
   */
  private String doItemRecovery(final String objectPath) {
    getSessionFactory().isAborted();

    String errorDescription = null;
    try {
      recoverSharePointItem(objectPath);
    } catch (Throwable t) {
      getSessionFactory().error(t.getMessage(), t);
      errorDescription = t.getLocalizedMessage();
      // Falls back from localized message to plain message to toString, so an exception with no
      // message still yields a non-empty description such as the class name.
      if (StringUtils.isEmpty(errorDescription)) {
        errorDescription = t.getMessage();
      }
      if (StringUtils.isEmpty(errorDescription)) {
        errorDescription = t.toString();
      }
    }

    return errorDescription;
  }

  /**
   * Default does nothing, so a subclass that does not override it reports every path as
   * successful.
   */
  protected void recoverSharePointItem(final String objectPath) {
    // To be overridden in derived classes
  }

  /**
   * Turns a child handler's error text back into an exception, so a failing child aborts the
   * current item and surfaces in doItemRecovery's description for that path.
   */
  protected void executeHandle(final AbstractSharePointRecoveryHandler childHandler) {
    final String errorDescription = handleChild(childHandler);
    if (StringUtils.notEmpty(errorDescription)) {
      throw new RuntimeException(errorDescription);
    }
  }

  protected void addToCacheableGateSet(final CacheableGate cacheableGate) {
    gateCacher.addToCacheableGateSet(cacheableGate);
  }

  /**
   * Looks up the source site row from the last segment of sitePath, since no source external id is
   * passed. The list existence check is enabled whenever the site result is not marked created,
   * and obtainTargetExternalSite always builds it with false.
   */
  public SiteAndListObtainingResult obtainTargetExternalSiteAndList(
          final String sitePath, final String listId, final Site targetSite) {
    final ItemObtainingResult siteObtainingResult = obtainTargetExternalSite(sitePath, null, targetSite);
    final ListObtainingResult listObtainingResult = obtainTargetExternalList(siteObtainingResult, listId,
            !siteObtainingResult.isCreated());

    return new SiteAndListObtainingResult(siteObtainingResult,  listObtainingResult);
  }

  /**
   * Resolves the source site row, logs the source and target, and returns a result pairing the
   * source external id with the target site's id, name, display name and URL.
   */
  protected final ItemObtainingResult obtainTargetExternalSite(
          final String sitePath, final String sourceExternalSiteId, final Site targetSite) {
    SharePointSiteRow sharePointSiteRow;
    String sentSourceExternalSiteId;
    // An explicit source external id is looked up against the savepoint; otherwise the row comes
    // from the path's leaf id and supplies the external id itself.
    if (Objects.nonNull(sourceExternalSiteId)) {
      sentSourceExternalSiteId = sourceExternalSiteId;
      sharePointSiteRow = getSharePointSiteRowByExternalSiteId(sourceExternalSiteId);
    } else {
      sharePointSiteRow = getSharePointSiteRow(SharePointUtils.getLeafPathItemId(sitePath));
      sentSourceExternalSiteId = sharePointSiteRow.getExternalId();
    }

    logStartToRecoverFromSite(sentSourceExternalSiteId, sharePointSiteRow.getName(), sharePointSiteRow.getDisplayName(),
            sharePointSiteRow.getWebUrl());

    // A caller-supplied target site wins; otherwise original-location recovery targets the same
    // external id as the source, and any other recovery type targets recoveryTarget.
    final Site site = Objects.nonNull(targetSite)
            ? targetSite
            : getTargetSite(isRecoveryToOriginalLocation() ? sentSourceExternalSiteId : getCustomExternalSiteId());

    final String siteId = site.id;
    final String siteName = site.name;
    final String siteDisplayName = site.displayName;
    final String siteWebUrl = site.webUrl;

    logStartToRecoverFromToSite(MSG_START_TO_RECOVER_DATA_TO_SITE, siteId, siteName, siteDisplayName, siteWebUrl);

    return new ItemObtainingResult(sentSourceExternalSiteId, siteId, siteName, siteDisplayName, siteWebUrl, false);
  }

  /**
   * Fetches the live site through the gate and reports a "site does not exist" error via
   * throwError when the gate returns null.
   */
  protected Site getTargetSite(final String externalSiteId) {
    final Site site = getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(externalSiteId);
    if (Objects.isNull(site)) {
      throwError(
              String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_ITEMS_BECAUSE_SITE_DOES_NOT_EXIST, externalSiteId));
    }
    return site;
  }

  protected SharePointSiteRow getSharePointSiteRow(final String siteId) {
    // The site DAO is keyed by the leaf segment of the given id, so a full path and its last
    // segment resolve to the same row.
    final SharePointSiteRow sharePointSiteRow =
            getSessionFactory().getDaoFactory().getSharePointSiteDao().get(SharePointUtils.getLeafPathItemId(siteId));
    if (Objects.isNull(sharePointSiteRow)) {
      throwError(String.format(MSG_INVALID_SITE_ID, siteId));
    }
    return sharePointSiteRow;
  }

  protected SharePointSiteRow getSharePointSiteRowByExternalSiteId(final String externalSiteId) {
    // Scoped to pointRow so the row reflects the site as it was in the source savepoint.
    final SharePointSiteRow sharePointSiteRow =
            getSessionFactory().getDaoFactory().getSharePointSiteDao().getSharePointSiteRow(pointRow, externalSiteId);
    if (Objects.isNull(sharePointSiteRow)) {
      throwError(String.format(MSG_INVALID_SITE_ID, externalSiteId));
    }
    return sharePointSiteRow;
  }

  private void logStartToRecoverFromToSite(final String messagePattern, final String siteId,
                                           final String name, final String displayName, final String webUrl) {
    getSessionFactory().info(String.format(messagePattern, siteId, name, displayName, webUrl));
  }

  private void logStartToRecoverFromSite(final String siteId,
                                         final String name, final String displayName, final String webUrl) {
    logStartToRecoverFromToSite(MSG_START_TO_RECOVER_DATA_FROM_SITE, siteId, name, displayName, webUrl);
  }

  protected String getCustomExternalSiteId() {
    return recoveryTarget;
  }

  /**
   * Reuses an existing target list only when it exists by display name and its columns are
   * compatible; otherwise it creates a new list from the backed-up row and marks the result as
   * created.
   */
  private ListObtainingResult obtainTargetExternalList(
          final ItemObtainingResult siteObtainingResult, final String listId, final boolean listExistenceChecking) {
    final SharePointListRow sharePointListRow = getSharePointListRow(listId);

    boolean created = false;

    final String externalSiteId = siteObtainingResult.getActualItemId();

    // When existence checking is off, externalListId starts null and a new list is always created.
    String externalListId =  listExistenceChecking ? getExternalListId(siteObtainingResult, sharePointListRow) : null;
    if (Objects.nonNull(externalListId)) {
      // An incompatible existing list is not reused; the backed-up row's display name is renamed
      // in place so the new list does not collide with it, and that renamed name also flows into
      // the returned result.
      if (isIncompatibleListColumnStructure(externalSiteId,siteObtainingResult.getWebUrl(), externalListId, sharePointListRow)) {
        externalListId = null;
        sharePointListRow.setDisplayName(Office365Util.rename(sharePointListRow.getDisplayName()));
      }
    }

    if (Objects.isNull(externalListId)) {
      final SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();

      final ListCreatingResult listCreatingResult = createListBySample(externalSiteId,
              sharePointListRow, false);

      // Counts each newly created list toward the session's processed list statistics.
      sessionFactory.getDetailedLists().getProcessedCount().incrementAndGet();

      externalListId = listCreatingResult.getList().id;

      created = true;
    }

    // Source identifiers come from the backed-up row, while externalListId refers to the list
    // actually used on the target site.
    return new ListObtainingResult(sharePointListRow.getExternalId(), externalListId, sharePointListRow.getName(),
            sharePointListRow.getDisplayName(), sharePointListRow.getWebUrl(), created, null);
  }

  /**
   * Returns true when the live target list and the backed-up list disagree. This happens when a
   * backed-up column has no live counterpart, or when a live column has no backed-up counterpart
   * of the same type. For example, a backup "Status" choice column against a live "Status" text
   * column with a different id fails the id match, then fails both the name and display-name
   * matches on type, so the list counts as incompatible.
   */
  private boolean isIncompatibleListColumnStructure(
          final String siteId, final String siteWebUrl,
          final String listId, final SharePointListRow sharePointListRow) {
    // Backup columns with these internal names (compared in lower case) are never treated as
    // missing from the live list.
    final Set<String> dropByInternalName = new HashSet<>(Arrays.asList("taxcatchall", "taxcatchalllabel"));

    final List<SharePointColumnDefinition> sharePointColumnDefinitions =
            getRecoverableSharePointColumnDefinitions(false, siteId, listId);
    final List<SPListField> spListFields =
            SPFieldUtils.getOriginalFieldsExcludingDuplicatedComplexFieldParts(
                    getSessionFactory(), siteWebUrl,
                    listId, sharePointListRow.getName(), sharePointListRow.getDisplayName());
    // Keeps only live columns that also appear among the list's original fields, matched by id or
    // by internal name against the column name.
    sharePointColumnDefinitions.removeIf(columnDefinition ->
            spListFields.stream().noneMatch(field -> Objects.equals(field.getId(), columnDefinition.getId()) ||
                    Objects.equals(field.getInternalName(), columnDefinition.getName())));

    final List<SharePointColumnDefinition> sharePointColumnRowDefinitions =
            getRecoverableSharePointColumnRowDefinitions(false, sharePointListRow.getExternalId());
    // Collects backed-up columns, other than the dropped names, that match no live column by id or
    // display name; any such column makes the structure incompatible.
    final List<SharePointColumnDefinition> removedFields = sharePointColumnRowDefinitions.stream()
            .filter(item -> {
                final String name = item.getName();
                return name == null || !dropByInternalName.contains(name.toLowerCase(Locale.ROOT));
            })
            .filter(
                    columnRowDefinition -> sharePointColumnDefinitions.stream().noneMatch(columnDefinition ->
                            Objects.equals(columnRowDefinition.getId(), columnDefinition.getId()) ||
                                    Objects.equals(columnRowDefinition.getDisplayName(),
                                            columnDefinition.getDisplayName())))
            .collect(Collectors.toList());
    if (!removedFields.isEmpty()) {
      return true;
    }

    // Narrows the backup columns to those with a live counterpart; after the check above, only
    // dropped-name columns can still be removed here.
    sharePointColumnRowDefinitions.removeIf(
            columnRowDefinition -> sharePointColumnDefinitions.stream().noneMatch(columnDefinition ->
                    Objects.equals(columnRowDefinition.getId(), columnDefinition.getId()) ||
                            Objects.equals(columnRowDefinition.getDisplayName(),
                                    columnDefinition.getDisplayName())));

    // Each live column must find a backed-up column of the same type, tried first by id, then by
    // name, then by display name; the first live column with no match makes the method return
    // true.
    return sharePointColumnDefinitions.stream().anyMatch(columnDefinition -> {
      final SharePointColumnDefinition columnRowDefinitionById = sharePointColumnRowDefinitions.stream().filter(n ->
              Objects.equals(n.getId(), columnDefinition.getId())).findFirst().orElse(null);
      boolean found = Objects.nonNull(columnRowDefinitionById) &&
              SharePointUtils.sharePointColumnDefinitionTypeEquals(columnDefinition, columnRowDefinitionById);
      if (!found) {
        final SharePointColumnDefinition columnRowDefinitionByName = sharePointColumnRowDefinitions.stream()
                .filter(n -> Objects.equals(n.getName(), columnDefinition.getName())).findFirst().orElse(null);
        // Two rating columns matched by name count as equal without a type comparison.
        if (SharePointUtils.RATING_COLUMNS.contains(columnDefinition.getName())
                && Objects.nonNull(columnRowDefinitionByName)
                && SharePointUtils.RATING_COLUMNS.contains(columnRowDefinitionByName.getName())) {
          found = true;
        } else {
          found = Objects.nonNull(columnRowDefinitionByName) && SharePointUtils.sharePointColumnDefinitionTypeEquals(
                  columnDefinition, columnRowDefinitionByName);
        }
      }
      if (!found) {
        final SharePointColumnDefinition columnRowDefinitionByDisplayName = sharePointColumnRowDefinitions.stream()
                .filter(n -> Objects.equals(n.getDisplayName(), columnDefinition.getDisplayName()))
                .findFirst().orElse(null);
        found = Objects.nonNull(columnRowDefinitionByDisplayName) &&
                SharePointUtils.sharePointColumnDefinitionTypeEquals(columnDefinition, columnRowDefinitionByDisplayName);
      }
      return !found;
    });
  }

  /**
   * Looks up the backed-up list row by its id and reports an invalid-list-id error through
   * throwError when absent.
   */
  private SharePointListRow getSharePointListRow(final String listId) {
    final SharePointListRow sharePointListRow = getSessionFactory().getDaoFactory().getSharePointListDao().get(listId);
    if (Objects.isNull(sharePointListRow)) {
      throwError(String.format(MSG_INVALID_LIST_ID, listId));
    }
    return sharePointListRow;
  }

  private String getExternalListId(final ItemObtainingResult siteObtainingResult,
                                 final SharePointListRow sharePointListRow) {
    final String listDisplayName = sharePointListRow.getDisplayName();
    logObtainingDataForList(siteObtainingResult, listDisplayName);

    // Searches the target site by display name only, so an unrelated list that happens to share
    // the name is picked up and then judged by column compatibility.
    final SharePointList sharePointList = getSessionFactory().getGateFactory().getSharePointListGate()
            .getSharePointListByDisplayName(siteObtainingResult.getActualItemId(), listDisplayName);

    return Objects.nonNull(sharePointList) ? sharePointList.id : null;
  }

  protected ListCreatingResult createListBySample(
          final String siteId, final SharePointListRow sharePointListRow, final boolean isDocumentLibrary) {
    // Creates the list on the target site, falling back to a default template when the original
    // template is rejected.
    final com.microsoft.graph.models.extensions.List list = createList(siteId, sharePointListRow, isDocumentLibrary);

    // Only document libraries add to the drive statistics; ordinary lists are counted by the
    // caller.
    if (isDocumentLibrary) {
      getSessionFactory().getDetailedDrives().getProcessedCount().incrementAndGet();
    }

    return new ListCreatingResult(list, null);
  }

  private com.microsoft.graph.models.extensions.List createList(
          final String siteId, final SharePointListRow sharePointListRow, final boolean isDocumentLibrary) {
    // Converts the backed-up row into a SharePointList and builds the creation payload from it;
    // requireNonNull fails fast if the conversion service returns null.
    final com.microsoft.graph.models.extensions.List listToBeCreated =
            Objects.requireNonNull(
                    ApplicationContextProvider.getConversionService()
                            .convert(sharePointListRow, SharePointList.class))
                    .newList();

    com.microsoft.graph.models.extensions.List list;

    try {
      list = createListBySharePointListGate(siteId, listToBeCreated);
    } catch (Throwable t) {
      list = tryToCreateList(t, siteId, listToBeCreated, isDocumentLibrary);
    }

    return list;
  }

  private com.microsoft.graph.models.extensions.List createListBySharePointListGate(
          final String siteId, final com.microsoft.graph.models.extensions.List list) {
    return getSessionFactory().getGateFactory().getSharePointListGate().createList(siteId, list);
  }

  private com.microsoft.graph.models.extensions.List tryToCreateList(
          final Throwable throwable, final String siteId,
          final com.microsoft.graph.models.extensions.List listToBeCreated, final boolean isDocumentLibrary) {
    com.microsoft.graph.models.extensions.List list = null;

    // Only a CommonException coded INVALID_LIST_TEMPLATE found in the throwable leads to a retry;
    // every other failure goes straight to throwError.
    final CommonException typifiedThrowable = ThrowableUtils.getTypifiedThrowable(throwable, CommonException.class);
    if (Objects.nonNull(typifiedThrowable) && Objects.equals(typifiedThrowable.getCode(),
            ExceptionCode.INVALID_LIST_TEMPLATE)) {
      list = tryToCreateListUsingDefaultListTemplate(throwable, siteId, listToBeCreated, isDocumentLibrary);
    } else {
      throwError(throwable);
    }

    return list;
  }

  private com.microsoft.graph.models.extensions.List tryToCreateListUsingDefaultListTemplate(
          final Throwable throwable, final String siteId, final com.microsoft.graph.models.extensions.List listToBeCreated,
          final boolean isDocumentLibrary) {
    com.microsoft.graph.models.extensions.List list = null;

    // The fallback template depends on whether a document library is being created, taken from the
    // SharePoint properties.
    final String defaultListTemplate = isDocumentLibrary
            ? sharePointPropertyHolder.getDefaultDocumentLibraryListTemplate()
            : sharePointPropertyHolder.getDefaultNotDocumentLibraryListTemplate();
    // With no default template configured, the original failure is reported unchanged.
    if (StringUtils.notEmpty(defaultListTemplate)) {
      getSessionFactory()
              .warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_BECAUSE_OF_INVALID_LIST_TEMPLATE,
                      throwable.getLocalizedMessage(), listToBeCreated.displayName, siteId,
                      listToBeCreated.list.template));

      getSessionFactory()
              .info(String.format(MSG_TRY_TO_RECOVER_LIST_USING_DEFAULT_LIST_TEMPLATE,
                      listToBeCreated.displayName, defaultListTemplate));

      // Mutates the payload's template before the single retry; a failure of this second call is
      // not caught here and propagates to the caller.
      listToBeCreated.list.template = defaultListTemplate;
      list = createListBySharePointListGate(siteId, listToBeCreated);
    } else {
      throwError(throwable);
    }

    return list;
  }

  /**
   * Reads the backed-up columns of the list at the source savepoint, keeps the recoverable ones,
   * and converts each into a SharePointColumnDefinition so it can be compared with live
   * definitions.
   */
  private List<SharePointColumnDefinition> getRecoverableSharePointColumnRowDefinitions(
          final boolean isDocumentLibrary, final String externalListId) {
    final ConversionService conversionService = ApplicationContextProvider.getConversionService();

    final List<SharePointListColumnRow> listColumnRows =
            getSessionFactory().getDaoFactory().getSharePointListColumnDao().getListColumns(pointRow, externalListId);
    final List<SharePointListColumnRow> recoverableListColumnRows = listColumnRows.stream()
            .filter(row -> isRecoverableColumn(
                    isDocumentLibrary, row.getName(), row.getDisplayName(), row.isReadOnly()))
            .collect(Collectors.toList());

    return recoverableListColumnRows.stream()
            .map(columnRow -> conversionService.convert(columnRow, SharePointColumnDefinition.class))
            .collect(Collectors.toList());
  }

  /**
   * Reads the live column definitions of the target list through the gate and applies the same
   * recoverability filter as the backup side.
   */
  private List<SharePointColumnDefinition> getRecoverableSharePointColumnDefinitions(
          final boolean isDocumentLibrary, final String siteId, final String listId) {
    return getSessionFactory().getGateFactory().getSharePointListColumnGate()
            .getColumnDefinitions(siteId, listId)
            .stream()
            .filter(columnDefinition -> isRecoverableColumn(
                    isDocumentLibrary, columnDefinition.getName(), columnDefinition.getDisplayName(),
                    columnDefinition.isReadOnly()))
            .collect(Collectors.toList());
  }

  /**
   * Read-only columns are never recoverable; system fields are excluded only for document
   * libraries, so with isDocumentLibrary false every writable column is kept.
   */
  private boolean isRecoverableColumn(
          final boolean isDocumentLibrary, final String name, final String displayName, final boolean isReadOnly) {
    return !isReadOnly &&
            (!isDocumentLibrary || !SharePointUtils.isSystemField(name, displayName));
  }

  protected void logObtainingDataForList(
          final ItemObtainingResult siteObtainingResult, final String listName) {
    // Logs the target site's actual id alongside its name, display name and URL, followed by the
    // list name being looked up.
    getSessionFactory().info(
            String.format(MSG_OBTAINING_DATA_FOR_LIST, siteObtainingResult.getActualItemId(),
                    siteObtainingResult.getName(), siteObtainingResult.getDisplayName(),
                    siteObtainingResult.getWebUrl(), listName));
  }
}
