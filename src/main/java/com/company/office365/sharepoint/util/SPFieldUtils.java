/*
 * Loads SharePoint list field definitions in two ways: live through the session factory's API
 * gate, or from a metadata file saved for a list. It can also prune, from a field list, the
 * sub-fields that repeat parts of a composite field.
 * getOriginalFieldsExcludingDuplicatedComplexFieldParts feeds the live load into
 * excludeDuplicatedComplexFieldParts, which applies only the location pass. Both loaders log
 * progress through the session factory. Each logs any failure and rethrows it wrapped by
 * CommonException.build, so callers see one exception type.
 */
package com.company.office365.sharepoint.util;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class SPFieldUtils {

    private SPFieldUtils() {
        //to avoid instantiation
    }

    /**
     * Field kind value that marks a composite field; its sub-fields are recognised by title prefix
     * in excludeDuplicatedLocationFieldParts.
     */
    private static final int FIELD_TYPE_KIND_LOCATION = 33;

    /**
     * A null list stays null, and the input list instance itself is returned when no field has the
     * location kind, so the result is not always a new list.
     */
    public static List<SPListField> excludeDuplicatedComplexFieldParts(List<SPListField> fields) {
        List<SPListField> restrictedFields = fields;
        restrictedFields = excludeDuplicatedLocationFieldParts(restrictedFields);
        return restrictedFields;
    }

    private static List<SPListField> excludeDuplicatedLocationFieldParts(List<SPListField> fields) {
        if (Objects.isNull(fields)) {
            return null;
        }
        List<SPListField> restrictedFields;
        // Collected up front so that the filter below can test every other field against all
        // location titles at once.
        Set<SPListField> locationFields = fields.stream().filter(field -> field.getFieldTypeKind() == FIELD_TYPE_KIND_LOCATION)
                .collect(Collectors.toSet());

        // With no location fields, the original list is returned unchanged rather than rebuilt.
        if (locationFields.size() > 0) {
            restrictedFields = fields.stream()
                    .filter(field -> {
                        boolean result;
                        if (field.getFieldTypeKind() != FIELD_TYPE_KIND_LOCATION) {
                            String fieldTitle = field.getTitle();
                            // A non-location field is dropped when its title starts with a
                            // location field's title plus ": ". With a location field titled
                            // "Office", a field titled "Office: City" is removed, while other
                            // kinds titled "Office" or "Officer" are kept. Location fields
                            // themselves always survive.
                            result = locationFields.stream().noneMatch(locationField -> fieldTitle.startsWith(locationField.getTitle() + ": "));
                        } else {
                            result = true;
                        }
                        return result;
                    }).collect(Collectors.toList());
        } else {
            restrictedFields = fields;
        }

        return restrictedFields;
    }

    /**
     * Returns null when the gate yields an empty response; otherwise returns whatever
     * JsonMapper.toSPListFieldList parses, which is only logged when non-null.
     */
    public static List<SPListField> getOriginalFields(SharePointSessionFactory<?, ?> sessionFactory, String siteWebUrl, String listId, String listName, String listDisplayName) {
        try {
            sessionFactory.info("Get original list fields.");
            String listFieldsOData = sessionFactory.getGateFactory().getSharePointApiGate().getListFields(siteWebUrl, listId, listName, listDisplayName);
            if (StringUtils.isEmpty(listFieldsOData)) {
                sessionFactory.warn("External list fields metadata not found. List \"{}\"", listName);
                return null;
            }
            List<SPListField> listFields = JsonMapper.toSPListFieldList(listFieldsOData);
            if (Objects.nonNull(listFields)) {
                sessionFactory.info("Load original list fields complete. {} items loaded", listFields.size());
                sessionFactory.debug(String.format("Content: \"%s\".", listFields));
            }

            return listFields;
        } catch (Throwable e) {
            sessionFactory.error(e);
            // Every Throwable, errors included, is logged and rethrown wrapped, so a failed
            // request or parse surfaces as an exception rather than a null.
            throw CommonException.build(e);
        }
    }

    public static List<SPListField> getOriginalFieldsExcludingDuplicatedComplexFieldParts(SharePointSessionFactory<?, ?> sessionFactory, String siteWebUrl, String listId, String listName, String listDisplayName) {
        return excludeDuplicatedComplexFieldParts(getOriginalFields(sessionFactory, siteWebUrl, listId, listName, listDisplayName));
    }

    /**
     * Unlike getOriginalFields, a file that is absent, nonexistent or a directory gives an empty
     * list, not null. The file is looked up by the list row, the point row and the list-fields
     * blob prefix.
     */
    public static List<SPListField> getSavedFields(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointListRow sharePointListRow) {
        sessionFactory.info("Get saved list fields.");
        List<SPListField> savedFields = new ArrayList<>();
        try {
            File metadataFile = sessionFactory.getDaoFactory().getFileDao().getFile(sharePointListRow, pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
            if (Objects.isNull(metadataFile) || !metadataFile.exists() || metadataFile.isDirectory()) {
                sessionFactory.warn("File with list fields metadata not found. List \"{}\".", sharePointListRow.getName());
            } else {
                // The saved file holds the container shape, with a data wrapper around the results
                // array, and is read through a fresh ObjectMapper on each call.
                SPListFieldListContainer listOData = new ObjectMapper().readValue(metadataFile, SPListFieldListContainer.class);
                savedFields = listOData.getData().getResults();
                sessionFactory.info("Load saved list fields complete. {} items loaded.", savedFields.size());
            }
            sessionFactory.debug(String.format("Content: \"%s\".", savedFields));
            return savedFields;
        } catch (Throwable e) {
            sessionFactory.error(e);
            throw CommonException.build(e);
        }
    }
}
