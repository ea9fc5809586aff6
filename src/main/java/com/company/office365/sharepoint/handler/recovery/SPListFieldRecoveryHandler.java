/*
 * Recreates missing fields on a restored SharePoint list in two passes. doHandle loads the source
 * savepoint first, because both passes read saved data through it. The first pass creates columns
 * through the Graph column gate for saved column rows that are neither read-only nor system
 * fields, and maps each created column back to its saved SPListField by internal name. The second
 * pass reads the target's current fields, drops saved fields whose id or internal name already
 * exists there along with some excluded kinds, and posts the rest through the SharePoint API gate.
 * Saved fields and target column definitions are cached lazily, and each init call clears both
 * caches.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.patcher.PatchNode;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.gate.SharePointListColumnGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldCalculated;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldChoice;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldCurrency;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldDateTime;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldGeolocation;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldGuid;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldLookup;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldMultiChoice;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldMultiLineText;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldNumber;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldRatingScale;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldUrl;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SPFieldUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.CommonUtils;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** This handler creates new list fields on the target list
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SPListFieldRecoveryHandler extends AbstractHandler<String, SharePointSessionFactory<?, ?>> {

    /**
     * Savepoint that saved fields and column rows are read from; doHandle overwrites it, so
     * setPointRow only matters for calls made outside doHandle.
     */
    private PointRow pointRow;

    private String siteWebUrl;

    private SPList targetList;

    private PatchNode siteNode;

    private PatchNode listNode;

    private SharePointListRow sourceList;

    /**
     * Lazily loaded column definitions of the target list; null means not fetched yet for the
     * current init.
     */
    private List<SharePointColumnDefinition> sharePointColumnDefinitions;

    /**
     * Lazily loaded saved fields of the source list, keyed to whichever pointRow was set on first
     * access; null means not loaded yet.
     */
    private List<SPListField> spListFields;

    /**
     * Only the six-argument init sets this; the five-argument init leaves the previous value in
     * place.
     */
    private boolean isDocumentLibrary;

    /** Initializes handler
     * @param siteWebUrl      restored target site web url
     * @param sourceList      source list to restore its fields
     * @param targetList      serialized target SharePoint list to restore fields to
     * @param siteNode        recovery node for list's site
     * @param listNode        recovery node for list
     */
    public void init(String siteWebUrl, SharePointListRow sourceList, SPList targetList, PatchNode siteNode, PatchNode listNode) {
        this.siteWebUrl = siteWebUrl;
        this.targetList = targetList;
        this.sourceList = sourceList;
        this.siteNode = siteNode;
        this.listNode = listNode;
        // Clears both caches so a reused handler does not serve another list's fields or columns.
        sharePointColumnDefinitions = null;
        spListFields = null;
    }

    /** Initializes handler
     * @param siteWebUrl            restored target site web url
     * @param sourceList            source list to restore its fields
     * @param targetList            serialized target SharePoint list to restore fields to
     * @param siteNode              recovery node for list's site
     * @param listNode              recovery node for list
     * @param isDocumentLibrary     whether the source list is a document library
     */
    public void init(String siteWebUrl, SharePointListRow sourceList, SPList targetList,
                     PatchNode siteNode, PatchNode listNode, boolean isDocumentLibrary) {
        // Delegates first, so the caches are reset before the flag is stored.
        init(siteWebUrl, sourceList, targetList, siteNode, listNode);
        this.isDocumentLibrary = isDocumentLibrary;
    }

    @Override
    protected String doHandle() {
        // The savepoint must be set before either pass, since getSpListFields and
        // getListColumnRows both query with pointRow.
        getSessionFactory().info(String.format("Recovery fields to list: \"%s\"", sourceList.getName()));
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        // A null result here means the Graph pass had no saved fields to match; doSpFieldsRecovery
        // accepts null.
        final Set<SPListField> createdFields = doMsGraphColumnsRecovery();
        doSpFieldsRecovery(createdFields);
        return null;
    }

    /** Creates list column for MS graph fields from provided lists of fields
     * @return  set of created fields
     */
    private Set<SPListField> doMsGraphColumnsRecovery() {
        // Works on copies, so the removeIf calls below do not touch the cached lists.
        List<SPListField> spListFields = getSpListFields();
        // Saved column rows for the source list's external id, read from the savepoint.
        final List<SharePointListColumnRow> listColumnRows = getListColumnRows(sourceList.getExternalId());

        // If the list was not created by the recovery, exclude the fields that already exist in it
        if (!listNode.isCreated()) {

            // Target columns are fetched only in this branch: when recovery created the list
            // itself, nothing is assumed to exist on it yet.
            List<SharePointColumnDefinition> sharePointColumnDefinitions = getSharePointColumnDefinitions();

            // Exclusion existing columns
            final Set<SPListField> fieldSet = spListFields.stream()
                    .filter(field -> sharePointColumnDefinitions.stream()
                            .anyMatch(columnDefinition -> columnDefinition.getName().equals(field.getInternalName()))
                    ).collect(Collectors.toSet());
            // Removes every saved field whose internal name matches a target column name; for
            // example, with target columns Title and Status and saved fields Status and Priority,
            // only Priority remains.
            spListFields.removeIf(spListField -> fieldSet.stream()
                    .anyMatch(field -> field.getInternalName().equals(spListField.getInternalName())
                    ));
            // Same exclusion for the saved column rows, matched on the row name against target
            // column names.
            final Set<String> columnNames = listColumnRows.stream()
                    .map(SharePointListColumnRow::getName)
                    .filter(s -> sharePointColumnDefinitions.stream()
                            .anyMatch(columnDefinition -> columnDefinition.getName().equals(s))
                    ).collect(Collectors.toSet());
            // Drops rows whose names were collected above, so only columns absent from the target
            // are created.
            listColumnRows.removeIf(listColumnRow -> columnNames.stream()
                    .anyMatch(name -> name.equals(listColumnRow.getName()))
            );
        }

        if (spListFields.size() > 0) {
            // The candidates are the saved recoverable columns not already on the target.
            // spListFields only supplies the field objects matched to the columns that
            // were created.
            return createListColumns(listColumnRows, spListFields);
        }

        // Returning null instead of an empty set means no Graph columns were attempted.
        return null;
    }

    /**
     * Creates Graph columns for the recoverable rows and returns the saved fields that correspond
     * to the created columns.
     */
    private Set<SPListField> createListColumns(List<SharePointListColumnRow> listColumnRows, List<SPListField> savedFields) {
        List<SharePointListColumnRow> recoverableColumnRows = listColumnRows.stream()
                .filter(this::isRecoverableColumn)
                .collect(Collectors.toList());

        // Each row is created in turn; a null gate result is skipped, and a created column with no
        // saved field of the same internal name maps to null inside the set.
        Set<SPListField> recoveredFields = recoverableColumnRows.stream()
                .map(this::createColumn)
                .filter(Objects::nonNull)
                .map(createdColumn -> convertColumnDefinitionToField(createdColumn, savedFields))
                .collect(Collectors.toSet());

        getSessionFactory().debug(String.format("Recovered MS graph fields to list: %d item(s).", recoveredFields.size()));

        return recoveredFields;
    }

    private ColumnDefinition createColumn(SharePointListColumnRow columnRow) {
        // Both ids are the patched ones, meaning the site and list as they exist on the target.
        String siteEid = siteNode.getPatchedEid();
        String listEid = listNode.getPatchedEid();
        // Converts the saved row into the Graph column model; a null conversion throws a
        // NullPointerException out of the stream, and it is not caught here.
        ColumnDefinition columnData = Objects.requireNonNull(ApplicationContextProvider.getConversionService()
                .convert(columnRow, SharePointColumnDefinition.class))
                .newColumnDefinition();
        // Lookup columns point at another list, whose id must be remapped to the target before
        // creation.
        if (Objects.nonNull(columnData.lookup)) {
            updateLookup(columnData);
        }
        return getSharePointListColumnGate().createColumn(siteEid, listEid, columnData);
    }

    private SharePointListColumnGate getSharePointListColumnGate() {
        return getSessionFactory().getGateFactory().getSharePointListColumnGate();
    }

    private void updateLookup(ColumnDefinition columnData) {
        // The saved lookup list id is an original id; if that list is in this site's patch data,
        // it is replaced with the patched id, otherwise it is left unchanged.
        PatchNode lookupListNode = siteNode.getPatchData().getNodeByOriginalEid(columnData.lookup.listId);
        if (Objects.nonNull(lookupListNode)) {
            columnData.lookup.listId = lookupListNode.getPatchedEid();
        }
    }

    /**
     * Finds the saved field whose internal name equals the created column's name, or null when
     * none matches.
     */
    private SPListField convertColumnDefinitionToField(ColumnDefinition column, List<SPListField> fields) {
        return fields.stream()
                .filter(field -> field.getInternalName().equals(column.name))
                .findFirst()
                .orElse(null);
    }

    private boolean isRecoverableColumn(SharePointListColumnRow listColumnRow) {
        return isRecoverableColumn(listColumnRow.getName(), listColumnRow.getDisplayName(), listColumnRow.isReadOnly());
    }

    private boolean isRecoverableColumn(String name, String displayName, boolean isReadOnly) {
        // A column is recoverable only when it is writable and SharePointUtils does not class its
        // name or display name as a system field.
        return !isReadOnly && !SharePointUtils.isSystemField(name, displayName);
    }

    private List<SharePointListColumnRow> getListColumnRows(final String listEid) {
        return getSessionFactory().getDaoFactory().getSharePointListColumnDao().getListColumns(pointRow, listEid);
    }

    private List<SharePointColumnDefinition> getSharePointColumnDefinitions() {
        // The gate is queried at most once per init, and later calls reuse the result.
        if (Objects.isNull(sharePointColumnDefinitions)) {
            sharePointColumnDefinitions = getSharePointListColumnGate()
                    .getColumnDefinitions(siteNode.getPatchedEid(), listNode.getPatchedEid());
        }
        // Returns a copy, so callers may filter it without altering the cache.
        return new ArrayList<>(sharePointColumnDefinitions);
    }

    private void doSpFieldsRecovery(Set<SPListField> createdFields) {
        // Internal names, compared in lower case, that are never recreated by this pass.
        Set<String> dropByInternalName = new HashSet<>(Arrays.asList("mediaservicemetadata",
                "mediaservicefastmetadata",
                "mediaservicesearchproperties",
                "mediaservicedatetaken",
                "taxcatchall",
                "taxcatchalllabel",
                "mediaserviceocr",
                "mediaservicegenerationtime",
                "mediaserviceeventhashcode"));
        // A null result from getOriginalFields is treated as an empty list, and in that case
        // nothing is recovered.
        List<SPListField> originalFields = CommonUtils.valueOrDefault(getOriginalFields(), Collections::emptyList);
        if (originalFields.isEmpty()) {
            getSessionFactory().debug("Target list is empty.");
        }
        else {
            // Ids of fields currently on the target, which is read after the Graph pass and so
            // includes any columns it created.
            List<String> fieldIds = originalFields.stream().map(SPListField::getId).collect(Collectors.toList());
            if(Objects.nonNull(createdFields) && !createdFields.isEmpty()){
                // Null entries from createListColumns are filtered out first; toMap rejects
                // duplicate ids with an IllegalStateException.
                Map<String, SPListField> fieldMap = createdFields
                        .stream()
                        .filter(Objects::nonNull)
                    .collect(Collectors.toMap(SPListField::getId, Function.identity()));
                // Ids of fields created by the Graph pass are removed from the exclusion list, so
                // only the internal-name check below applies to them.
                fieldIds = fieldIds.stream().filter(fieldId -> !fieldMap.containsKey(fieldId)).collect(Collectors.toList());
            }
            List<SPListField> spListFields = getSpListFields();
            final List<String> fieldInnerNames = originalFields.stream().map(SPListField::getInternalName)
                    .collect(Collectors.toList());
            // Effectively final copy needed by the lambda below.
            List<String> finalFieldIds = fieldIds;
            // Keeps a saved field only if neither its id nor its internal name is on the target;
            // for example, a saved field with a new id but an existing internal name is still
            // skipped.
            spListFields = spListFields.stream()
                    .filter(n -> !finalFieldIds.contains(n.getId()))
                    .filter(n -> !fieldInnerNames.contains(n.getInternalName()))
                    .collect(Collectors.toList());

            spListFields = SPFieldUtils.excludeDuplicatedComplexFieldParts(spListFields);

            // For document libraries, fields with no type string or of type TaxonomyFieldTypeMulti
            // (case-insensitive) are dropped.
            if (isDocumentLibrary) {
                spListFields = spListFields.stream()
                        .filter(item -> item.getTypeAsString() != null && !item.getTypeAsString().equalsIgnoreCase("TaxonomyFieldTypeMulti"))
                        .collect(Collectors.toList());
            }

            // Fields with a null internal name pass this filter; others are dropped when their
            // lower-cased name is in the set above.
            spListFields = spListFields.stream().filter(item -> {
                final String name = item.getInternalName();
                return name == null || !dropByInternalName.contains(name.toLowerCase(Locale.ROOT));
            }).collect(Collectors.toList());

            if (!spListFields.isEmpty()) {
                recoverFields(spListFields);
            }
            else {
                getSessionFactory().debug("Saved list fields same as target.");
            }
        }
    }

    private void recoverFields(List<SPListField> collectedFields) {
        // Fields are created one at a time, in list order, and a failure on one does not stop the
        // rest.
        for (SPListField field : collectedFields) {
            SPListField updatedField = createListField(field.getInternalName(), convertField(field));
            // When the server returns a different title from the saved one, a second request sets
            // the saved title as the display name.
            if (Objects.nonNull(updatedField) && !field.getTitle().equals(updatedField.getTitle())) {
                updateDisplayName(updatedField.getId(), field);
            }
        }
    }

    /**
     * Loads saved fields for the current pointRow once and hands out a fresh copy on each call.
     */
    public List<SPListField> getSpListFields() {
        if (Objects.isNull(spListFields)) {
            spListFields = SPFieldUtils.getSavedFields(getSessionFactory(), pointRow, sourceList);
        }
        return new ArrayList<>(spListFields);
    }

    private List<SPListField> getOriginalFields() {
        // Reads fields of the target list by id and title from the target web.
        return SPFieldUtils.getOriginalFields(getSessionFactory(), siteWebUrl, targetList.getId(), "", targetList.getTitle());
    }

    private SharePointApiGate getSharePointApiGate() {
        return getSessionFactory().getGateFactory().getSharePointApiGate();
    }

    /**
     * Picks the SPListField subclass by fieldTypeKind and builds a new entity from the saved
     * field; unlisted kinds fall back to the base class.
     */
    private SPListField convertField(SPListField field) {
        SPListField newField;
        switch (field.getFieldTypeKind()) {
            case 2:
                newField = SPListField.newEntity(field);
                break;
            case 3:
                newField = SPListFieldMultiLineText.newEntity(field);
                break;
            case 4:
                newField = SPListFieldDateTime.newEntity(field);
                break;
            case 6:
                newField = SPListFieldChoice.newEntity(field);
                break;
            case 7:
                newField = SPListFieldLookup.newEntity(field);
                break;
            case 9:
                newField = SPListFieldNumber.newEntity(field);
                break;
            case 10:
                newField = SPListFieldCurrency.newEntity(field);
                break;
            case 11:
                newField = SPListFieldUrl.newEntity(field);
                break;
            case 14:
                newField = SPListFieldGuid.newEntity(field);
                break;
            case 15:
                newField = SPListFieldMultiChoice.newEntity(field);
                break;
            case 16:
                newField = SPListFieldRatingScale.newEntity(field);
                break;
            case 17:
                newField = SPListFieldCalculated.newEntity(field);
                break;
            case 20:
                newField = SPListFieldUser.newEntity(field);
                break;
            case 34:
                // This kind uses the image variant of the multi-line text entity, not its plain
                // newEntity.
                newField = SPListFieldMultiLineText.newImageEntity(field);
                break;
            case 31:
                newField = SPListFieldGeolocation.newEntity(field);
                break;
            default:
                newField = SPListField.newEntity(field);
        }
        return newField;
    }

    /**
     * Sends request to create list field for SharePoint field
     * @param fieldName field inner name
     * @param field     field data
     * @return          field with creation details
     */
    private SPListField createListField(String fieldName, SPListField field) {
        SPListField recoveredField = null;
        try {
            // Rating fields are created as plain number fields
            if (field.getSchemaXml().contains("AverageRating") ||
                field.getSchemaXml().contains("RatingCount") ||
                field.getSchemaXml().contains("Type=\"Likes\"")
            ) {
                // The kind is overwritten and the schema cleared, so the field is posted without
                // its saved schema.
                field.setFieldTypeKind(9);
                field.setSchemaXml(null);
            }

            // The payload is the converted field serialized to JSON, and the response is parsed
            // back into a field.
            String fieldJson = JsonMapper.toString(field);
            String responseOData = getSharePointApiGate().postListField(siteWebUrl, targetList.getId(), fieldJson);
            recoveredField = JsonMapper.toSPListField(responseOData);

            if (Objects.nonNull(recoveredField)) {
                getSessionFactory().info(String.format("Field '%s' created. Internal name: '%s'. Type: '%s'. Id: '%s'.",
                                                       recoveredField.getTitle(), recoveredField.getInternalName(),
                                                       recoveredField.getTypeAsString(), recoveredField.getId()));
            }
            else {
                // A response that cannot be parsed into a field is logged with the raw response,
                // and null is returned.
                getSessionFactory().warn(String.format("It is impossible to create field \"%s\" from data \"%s\"", fieldName,
                                                responseOData));
            }
        }
        catch (Throwable t) {
            getSessionFactory().warn(String.format("Recovery field \"%s\" failed: %s", fieldName, t.getMessage()));
            getSessionFactory().error(t.getMessage(), t);
        }

        return recoveredField;
    }

    private void updateDisplayName(String fieldId, SPListField field) {
        // The payload carries only the metadata type copied from the saved field and the title.
        SPMetadata metadata = new SPMetadata();
        metadata.setType(field.getMetadata().getType());
        SPListField newField = new SPListField();
        newField.setMetadata(metadata);
        newField.setTitle(field.getTitle());

        String fieldJson = JsonMapper.toString(newField);

        // Try to update the name...
        if (getSharePointApiGate().updateListField(siteWebUrl, targetList.getId(), fieldId, fieldJson)) {
            getSessionFactory().info(String.format("Field '%s' update Display Name with '%s'.", fieldId, field.getTitle()));
        }
        else {
            getSessionFactory().warn(String.format("Cannot update field '%s'.", fieldId));
        }
    }

    /**
     * Unordered copy of the saved fields, loaded through the same cache.
     */
    public Set<SPListField> getSavedFieldSet() {
        return new HashSet<>(getSpListFields());
    }

    public void setPointRow(final PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    public String toString() {
        return super.toString() + ": sourceListName=" + sourceList.getDisplayName() + ", targetList=" + targetList;
    }
}
