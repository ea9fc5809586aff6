/*
 * Backs up the items of one SharePoint list or document library for a backup point, by plugging
 * list-item specifics into a generic list-data backup handler. init must run first on the working
 * thread: it stores the site URL, list row, library flag, field set and column definitions in
 * thread-locals and prepares the attachment and comment child handlers. After each item row is
 * saved, its fields, attachments, comments and image-field files are stored through child handlers
 * and the file DAO. For rows that need no save, stream repositories are told that the existing
 * attachment and image blobs did not change. removeThreadLocalData drops most of that per-thread
 * context.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring creates a new instance for each injection point because of the prototype scope; per-list
 * context still sits in thread-locals, so one instance can serve several worker threads.
 */
@Component
@Scope("prototype")
public class SharePointListItemBackupHandler extends AbstractSharePointListDataBackupHandler<ListItem, SharePointListItem, SharePointListItemRow> {

   /**
    * Positions of the row values that RowUtils hashes; positions 0 and 7 are left out, so changes
    * there alone do not change the checksum.
    */
   private static final int[] SHARE_POINT_LIST_ITEM_CHECKSUM_INDEXES =
         new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12};

   private final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();
   private final ThreadLocal<SharePointListRow> sharePointListRow = new ThreadLocal<>();
   /**
    * Defaults to false so isDocumentLibrary never unboxes a null on a thread where init has not
    * run.
    */
   private final ThreadLocal<Boolean> documentLibrary = ThreadLocal.withInitial(() -> false);
   private final ThreadLocal<List<SPListField>> fieldSet = new ThreadLocal<>();
   private final ThreadLocal<List<SharePointColumnDefinition>> columnDefinitions = new ThreadLocal<>();

   /**
    * Child handlers are injected once and then re-initialised with per-item arguments before each
    * use.
    */
   private SharePointListItemFieldBackupHandler sharePointListItemFieldBackupHandler;
   private SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler;
   private SharePointListItemCommentBackupHandler sharePointListItemCommentBackupHandler;

   /**
    * Marker inside an image file name; such images are fetched from the item's Attachments folder
    * by a path built in saveImageToBlob.
    */
   private final String RESERVED_IMAGE_PART = "Reserved_Image";

   @Autowired
   public void setSharePointListItemFieldBackupHandler(SharePointListItemFieldBackupHandler sharePointListItemFieldBackupHandler) {
      this.sharePointListItemFieldBackupHandler = sharePointListItemFieldBackupHandler;
   }

   @Autowired
   public void setSharePointListItemAttachmentBackupHandler(SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler) {
      this.sharePointListItemAttachmentBackupHandler = sharePointListItemAttachmentBackupHandler;
   }

   @Autowired
   public void setSharePointListItemCommentBackupHandler(SharePointListItemCommentBackupHandler sharePointListItemCommentBackupHandler) {
      this.sharePointListItemCommentBackupHandler = sharePointListItemCommentBackupHandler;
   }

   private boolean isDocumentLibrary() {
      return documentLibrary.get();
   }

   /**
    * The base preparation runs first, then the item gate gets this thread's column definitions;
    * init must already have run on the same thread, or the gate receives null.
    */
   @Override
   protected void preProcessItems(String[] dataIds) {
      super.preProcessItems(dataIds);
      initItemGateColumnNames();
   }

   private void initItemGateColumnNames() {
      ((SharePointListItemGate) getItemGate()).setColumnDefinitions(columnDefinitions.get());
   }

   /**
    * The gate is configured from the library flag on each call, so init has to set the flag before
    * the gate is requested.
    */
   @Override
   @SuppressWarnings("unchecked")
   protected SharePointDataGate<ListItem, SharePointListItem> getSharePointListDataGate() {
      SharePointListItemGate sharePointListItemGate = getSessionFactory()
            .getGateFactory()
            .getSharePointListItemGate();
      sharePointListItemGate.setUpSelectAndExpandFields(isDocumentLibrary());
      return sharePointListItemGate;
   }

   @Override
   protected IncrementalBackupDao<SharePointListItemRow> getIncrementalBackupDao() {
      return getSessionFactory().getDaoFactory().getSharePointListItemDao();
   }

   @Override
   protected int[] getCheckSumIndexes() {
      return SHARE_POINT_LIST_ITEM_CHECKSUM_INDEXES;
   }

   @Override
   protected Class<SharePointListItemRow> getRowClass() {
      return SharePointListItemRow.class;
   }

   /**
    * Works in batches until getDeleted returns an empty list. Each batch first has its ids removed
    * from the temporary last savepoint; then each row gets a new id, the current point id and
    * DELETE status before all rows are saved together.
    */
   @Override
   protected void markDeleted() {
      while (true) {
         List<SharePointListItemRow> rows = getIncrementalBackupDao().getDeleted();
         if (rows.isEmpty()) {
            return;
         }
         getIncrementalBackupDao()
               .deleteTempLastSavepoint(rows.stream().map(SharePointListItemRow::getId).collect(Collectors.toList()));
         for (SharePointListItemRow row : rows) {
            row.generateId(getSessionFactory());
            row.setPointId(pointRow.getId());
            row.setStatus(Status.DELETE);
         }
         getIncrementalBackupDao().saveTotal(rows);
      }
   }

   /**
    * Must run before any item is processed on this thread. The base handler is keyed by the list
    * row's external site and list ids, and ExternalListId is registered as a master external id.
    * The attachment handler receives the shared queue through this first init.
    */
   public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler,
         SharePointSessionFactory<?, ?> sessionFactory,
         PointRow pointRow,
         SharePointListRow sharePointListRow,
         String siteWebUrl,
         boolean documentLibrary,
         List<SPListField> fieldSet,
         BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue,
         List<SharePointColumnDefinition> columnDefinitions) {
      super.init(parentBackupHandler,
            sessionFactory,
            pointRow,
            sharePointListRow.getExternalSiteId(),
            sharePointListRow.getExternalId());
      this.siteWebUrl.set(siteWebUrl);
      this.documentLibrary.set(documentLibrary);
      this.fieldSet.set(fieldSet);
      this.sharePointListRow.set(sharePointListRow);
      this.columnDefinitions.set(columnDefinitions);
      addMasterExternalId("ExternalListId", sharePointListRow.getExternalId());
      sharePointListItemAttachmentBackupHandler.init(this,
            sessionFactory,
            pointRow,
            attachmentDescriptionQueue);
      sharePointListItemCommentBackupHandler.init(this,
            sessionFactory,
            pointRow);
   }


   /**
    * Order matters: the base action runs first, then fields, attachments and comments, then every
    * field whose value parses as an image with a file name is downloaded into a blob named after
    * the item id.
    */
   @Override
   protected void afterRowSaveAction(PointRow pointRow, SharePointListItem item, SharePointListItemRow row) {
      super.afterRowSaveAction(pointRow, item, row);
      saveListItemFields(pointRow, item, row);
      saveListItemAdditionalData(pointRow, row);
      //save images
      item.getFields()
            .values()
            .stream()
            .filter(this::checkImage)
            .forEach(imageField -> saveImageToBlob(imageField, pointRow, item.id));
   }

   /**
    * Changes the item's own field map in place. A "ParentID" entry is re-keyed as "ParentIDId",
    * and its value is passed through removeDoubleQuotePrefixAndSuffix; a map without ParentID is
    * returned unchanged.
    */
   private Map<String, SharePointListItemFieldDescriptor> updateItemParentID(SharePointListItem item) {
      Map<String, SharePointListItemFieldDescriptor> fields = item.getFields();
      SharePointListItemFieldDescriptor parentIdFieldDescriptor = fields.get("ParentID");
      if (Objects.nonNull(parentIdFieldDescriptor)) {
         fields.remove("ParentID");
         parentIdFieldDescriptor.setName("ParentIDId");
         parentIdFieldDescriptor.setValue(StringUtils.removeDoubleQuotePrefixAndSuffix(parentIdFieldDescriptor.getValue()));
         fields.put("ParentIDId", parentIdFieldDescriptor);
      }
      return fields;
   }

   /**
    * A field counts as an image only when its parsed value maps to an SPImageFieldValue whose file
    * name is non-empty; the null check covers a failed mapping.
    */
   private boolean checkImage(SharePointListItemFieldDescriptor field) {
      String value = parseValue(field.getValue());
      SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(value);
      return Objects.nonNull(imageFieldValue) && StringUtils.notEmpty(imageFieldValue.getFileName());
   }

   /**
    * The callback is built first, so an unsupported repository type fails before any download. A
    * server-relative URL is tried before the reserved-image path; if neither gives a file, stream
    * repositories still get an empty blob and others only log a warning.
    */
   private void saveImageToBlob(SharePointListItemFieldDescriptor imageField, PointRow pointRow, String itemEid) {
      Consumer<InputStream> callback = configDownloadCallback(pointRow, imageField, itemEid);
      String value = parseValue(imageField.getValue());
      SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(value);
      // With no image value, stream repositories get an empty blob so the image entry still
      // exists; other repository types skip the image silently.
      if (Objects.isNull(imageFieldValue)) {
         if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            callback.accept(new ByteArrayInputStream("".getBytes()));
         }
         return;
      }
      boolean imageSaved = false;
      if (StringUtils.notEmpty(imageFieldValue.getServerRelativeUrl())) {
         imageSaved = getSessionFactory().getGateFactory()
               .getSharePointApiGate()
               .getFile(
                     siteWebUrl.get(),
                     imageFieldValue.getServerRelativeUrl(),
                     callback);
      } else if (StringUtils.notEmpty(imageFieldValue.getFileName()) && imageFieldValue.getFileName().contains(RESERVED_IMAGE_PART)) {
         String[] paths = siteWebUrl.get().split("/");
         String[] webUrlPaths = sharePointListRow.get().getWebUrl().split("/");
         // With five parts the example gives
         // "/sites/team/Lists/Tasks/Attachments/<itemEid>/<fileName>".
         if (paths.length == 5) {
            String relativeUrl = "/" + String.join("/", paths[3], paths[4], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
            imageSaved = getSessionFactory().getGateFactory()
                  .getSharePointApiGate()
                  .getFile(siteWebUrl.get(), relativeUrl, callback);
         }
         // Six or seven parts add one or two more path segments before "Lists"; any other count
         // builds no path and imageSaved stays false.
         if (paths.length == 6) {
            String relativeUrl = "/" + String.join("/", paths[3], paths[4], paths[5], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
            imageSaved = getSessionFactory().getGateFactory()
                  .getSharePointApiGate()
                  .getFile(siteWebUrl.get(), relativeUrl, callback);
         }
         if (paths.length == 7) {
            String relativeUrl = "/" + String.join("/", paths[3], paths[4], paths[5], paths[6], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
            imageSaved = getSessionFactory().getGateFactory()
                  .getSharePointApiGate()
                  .getFile(siteWebUrl.get(), relativeUrl, callback);
         }
      }
      // Falls through when the server-relative URL is empty, the name lacks the marker, the path
      // length is not 5 to 7, or getFile reports failure.
      if (imageSaved) {
         return;
      }
      if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
         callback.accept(new ByteArrayInputStream("".getBytes()));
      } else {
         getSessionFactory()
               .warn("Cannot load image file for item #" + itemEid);
      }
   }

   /**
    * Picks the storage by repository type. SaaS saves under the formatted image prefix with the
    * item id and field name; stream saves under an image stub with the short prefix. Both add the
    * saved byte count to the session's total and processed sizes. Any other type throws at once.
    */
   private Consumer<InputStream> configDownloadCallback(PointRow pointRow,
                                                        SharePointListItemFieldDescriptor imageField,
                                                        String itemEid) {
      if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
         return is -> {
            long fileSize = getSessionFactory()
                  .getDaoFactory()
                  .getFileDao()
                  .save(is,
                        pointRow, sharePointListRow.get(),
                        String.format(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE.getPrefix(), itemEid, imageField.getName()),
                        false);
            getSessionFactory().getTotalSize().addAndGet(fileSize);
            getSessionFactory().getProcessedSize().addAndGet(fileSize);
         };
      } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
         return is -> {
            long fileSize = getSessionFactory()
                  .getDaoFactory()
                  .getFileDao()
                  .save(is,
                        pointRow,
                        SharePointUtils.getImageStub(getSessionFactory(), sharePointListRow.get(), itemEid, imageField.getName()),
                        BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT,
                        false);
            getSessionFactory().getTotalSize().addAndGet(fileSize);
            getSessionFactory().getProcessedSize().addAndGet(fileSize);
         };
      } else {
         throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
      }
   }

   /**
    * Does nothing when no field set was given to init. With a null item the field handler runs as
    * a child; otherwise ParentID and lookup fields are rewritten in the item's map before the
    * fields are saved from it.
    */
   private void saveListItemFields(PointRow pointRow, SharePointListItem item, SharePointListItemRow row) {
      List<SPListField> fieldSet = this.fieldSet.get();
      if (Objects.nonNull(fieldSet)) {
         sharePointListItemFieldBackupHandler.init(
               this,
               getSessionFactory(),
               pointRow,
               siteWebUrl.get(),
               sharePointListRow.get().getDisplayName(),
               row,
               fieldSet
         );
         if (Objects.isNull(item)) {
            handleChild(sharePointListItemFieldBackupHandler);
         } else {
            Map<String, SharePointListItemFieldDescriptor> itemFields = updateItemParentID(item);
            updateLookups(itemFields);
            sharePointListItemFieldBackupHandler.saveListItemFields(itemFields);
         }
      }
   }

   /**
    * Relies on the field set being non-null, which saveListItemFields checks first. For each
    * lookup or user field present in the item, the value and its "<name>LookupId" entry merge into
    * one JSON descriptor. Example: Manager = "\"Ops\"" and ManagerLookupId = "7" become Manager
    * with lookup id 7 and value Ops, and ManagerLookupId is removed. Without both entries the
    * field stays as it is.
    */
   private void updateLookups(Map<String, SharePointListItemFieldDescriptor> itemFields) {
      List<SPListField> fieldSet = this.fieldSet.get();
      for (SPListField field : fieldSet) {
            if (itemFields.containsKey(field.getInternalName())) {
            switch (field.getMetadata().getType()) {
               case "SP.FieldLookup":
               case "SP.FieldUser": {
                  String key = field.getInternalName();
                  SharePointListItemFieldDescriptor idDescriptor = itemFields.get(key + "LookupId");
                  SharePointListItemFieldDescriptor valueDescriptor = itemFields.get(key);
                  if (Objects.nonNull(idDescriptor) && Objects.nonNull(valueDescriptor)) {
                     SharePointListItemFieldDescriptor lookupDescriptor =
                           new SharePointListItemFieldDescriptor(
                                 key,
                                 "com.google.gson.JsonObject",
                                 createLookup(idDescriptor.getValue(), valueDescriptor.getValue()));
                     itemFields.put(key, lookupDescriptor);
                     itemFields.remove(key + "LookupId");
                  }
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Integer.valueOf throws NumberFormatException if the unquoted id is not an integer, which
    * aborts the whole item's field save.
    */
   private String createLookup(String id, String value) {
      SPFieldLookup fieldLookup = new SPFieldLookup();
      fieldLookup.setLookupId(Integer.valueOf(StringUtils.removeDoubleQuotePrefixAndSuffix(id)));
      fieldLookup.setLookupValue(StringUtils.removeDoubleQuotePrefixAndSuffix(value));
      return JsonMapper.toString(fieldLookup);
   }

   /**
    * Document libraries skip this step. Attachments are backed up only when the row's attachment
    * flag is set; comments are backed up for every list item.
    */
   private void saveListItemAdditionalData(PointRow pointRow, SharePointListItemRow row) {
      if (!isDocumentLibrary()) {
         if (row.isAttachments()) {
            sharePointListItemAttachmentBackupHandler.init(
                  this,
                  getSessionFactory(),
                  pointRow,
                  siteWebUrl.get(),
                  sharePointListRow.get().getDisplayName(),
                  row.getExternalSiteId(),
                  row.getExternalListId(),
                  row.getExternalId(),
                  row.getId()
            );
            handleChild(sharePointListItemAttachmentBackupHandler);
         }
         sharePointListItemCommentBackupHandler.init(
               this,
               getSessionFactory(),
               pointRow,
               siteWebUrl.get(),
               sharePointListRow.get().getDisplayName(),
               row.getExternalSiteId(),
               row.getExternalListId(),
               row.getExternalId(),
               row.getId()
         );
         handleChild(sharePointListItemCommentBackupHandler);
      }
   }

   /**
    * Progress counters count rows, not bytes; each call adds the list's size.
    */
   @Override
   protected void notifyDetailedInfoProcessedRow(List<SharePointListItemRow> existingRows) {
      getSessionFactory().getDetailedListItems().getProcessedCount().addAndGet(existingRows.size());
   }

   @Override
   protected void notifyDetailedInfoProcessed(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> existingRows) {
      getSessionFactory().getDetailedListItems().getProcessedCount().addAndGet(existingRows.size());
   }

   @Override
   protected void notifyDetailedInfoSaved(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> newItemAndRows) {
      getSessionFactory().getDetailedListItems().getSavedCount().addAndGet(newItemAndRows.size());
   }

   /**
    * The value must be non-null. A value starting with a quote and brace is JSON stored as a
    * string, so escaped quotes are unescaped first. Example: "{\"fileName\":\"a.png\"}" inside
    * outer quotes becomes {"fileName":"a.png"} inside outer quotes, and the outer quotes are then
    * passed through removeDoubleQuotePrefixAndSuffix.
    */
   private String parseValue(String value) {
      if (value.startsWith("\"{")) {
         value = value.replace("\\\"", "\"");
      }
      return StringUtils.removeDoubleQuotePrefixAndSuffix(value);
   }

   /**
    * Attachments and comments join the checksum for every non-library list item. Document
    * libraries use the plain row checksum.
    */
   @Override
   protected String calcChecksum(SharePointListItemRow row, int[] checkSumIndexes) {
      return isDocumentLibrary() ?
             super.calcChecksum(row, checkSumIndexes) :
             calcChecksumIncludingAttachmentsAndComments(row, checkSumIndexes);
   }

   /**
    * Upper bound on worker threads for list items, read from the SharePoint property holder.
    */
   protected int getMaxThreadCount() {
      return sharePointPropertyHolder.getListItemBackupMaxThreadCount();
   }

   /**
    * Item count threshold read from the property holder; getMaxThreadCount and this value together
    * set the parallel limits for list items.
    */
   protected int getMinItemCountToBeParalleled() {
      return sharePointPropertyHolder.getMinListItemCountToBeParalleled();
   }

   /**
    * Descriptors come from the child handlers for this item. When either set is non-empty, the
    * descriptors are appended to the selected row values, attachments before comments, and the
    * whole list is hashed, so a changed attachment or comment changes the checksum. With neither,
    * the result matches the plain row checksum.
    */
   private String calcChecksumIncludingAttachmentsAndComments(SharePointListItemRow row, int[] checkSumIndexes) {
      Set<SharePointListItemAttachmentDescriptor> listItemAttachmentDescriptors =
            getListItemAttachmentDescriptors(row.getExternalId());
      Set<SharePointListItemCommentDescriptor> listItemCommentDescriptors =
            getListItemCommentDescriptors(row.getExternalId());

      boolean isAttachments = Objects.nonNull(listItemAttachmentDescriptors) && !listItemAttachmentDescriptors.isEmpty();
      boolean isComments = Objects.nonNull(listItemCommentDescriptors) && !listItemCommentDescriptors.isEmpty();
      String checksum;
      if (isAttachments || isComments) {
         List<Object> objects = RowUtils.convertRowToObjectList(row, checkSumIndexes);
         if (isAttachments) {
            objects.addAll(listItemAttachmentDescriptors);
         }
         if (isComments) {
            objects.addAll(listItemCommentDescriptors);
         }
         checksum = RowUtils.checksum(objects);
      } else {
         checksum = super.calcChecksum(row, checkSumIndexes);
      }
      return checksum;
   }

   private Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors(String externalListItemId) {
      return sharePointListItemAttachmentBackupHandler.getListItemAdditionalDataDescriptors(siteWebUrl.get(), sharePointListRow.get().getDisplayName(), externalListItemId);
   }

   private Set<SharePointListItemCommentDescriptor> getListItemCommentDescriptors(String externalListItemId) {
      return sharePointListItemCommentBackupHandler.getListItemAdditionalDataDescriptors(siteWebUrl.get(), sharePointListRow.get().getDisplayName(), externalListItemId);
   }

   /**
    * After the base action, only rows that need no save are handled, and only on stream
    * repositories. Their attachment rows are looked up by the point's parent id and the item row
    * id and reported unchanged; each image field is reported unchanged through the same stub name
    * used when saving.
    */
   @Override
   protected void prePostBackupItemsAction(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow,
         SharePointSessionFactory<?, ?>>.ItemAndRow> itemAndRows) {
      super.prePostBackupItemsAction(itemAndRows);
      for (AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow
            : itemAndRows) {
         if (!itemAndRow.isNeedToSave()) {
            SharePointListItemRow listItemRow = itemAndRow.getRow();
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
               SharePointListItemAttachmentRow attachmentFilter = new SharePointListItemAttachmentRow();
               attachmentFilter.setPointId(pointRow.getParentId());
               attachmentFilter.setListItemId(listItemRow.getId());
               List<SharePointListItemAttachmentRow> attachmentRows = getSessionFactory()
                       .getDaoFactory()
                       .getSharePointListItemAttachmentDao().getRows(attachmentFilter);
               for (SharePointListItemAttachmentRow attachmentRow : attachmentRows) {
                  getSessionFactory().getPipeProvider().fileNotChanged(attachmentRow, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
               }
               itemAndRow.getItem()
                       .getFields()
                       .values()
                       .stream()
                       .filter(this::checkImage)
                       .forEach(imageField -> getSessionFactory().getPipeProvider().fileNotChanged(SharePointUtils.getImageStub(getSessionFactory(), sharePointListRow.get(), itemAndRow.getItem().id, imageField.getName()), pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT));
            }
         }
      }
   }

   /**
    * Clears the site URL, list row, field set and column definitions stored by init, after the
    * base cleanup.
    */
   @Override
   protected void removeThreadLocalData() {
      super.removeThreadLocalData();
      siteWebUrl.remove();
      sharePointListRow.remove();
      fieldSet.remove();
      this.columnDefinitions.remove();
   }

   /**
    * Uses the stored row size as the item's size.
    */
   @Override
   protected long getItemAndRowSize(AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow) {
      return itemAndRow.getRow().getSize();
   }

   /**
    * After the base fields are set, each row is stamped with the current point's id.
    */
   @Override
   protected void setRowFields(SharePointListItemRow row) {
      super.setRowFields(row);
      row.setPointId(pointRow.getId());
   }
}
