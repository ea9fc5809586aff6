package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListItemFieldDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemFieldDaoImpl extends AbstractSharePointDao<SharePointListItemFieldRow>
        implements SharePointListItemFieldDao {

    /**
     * Folder of the list item field SQL scripts. The trailing %s is a format slot left for a
     * script name.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/item/field/%s";

    public SharePointListItemFieldDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<SharePointListItemFieldRow> getRecursive(SharePointListItemFieldRow sharePointListItemFieldRow,
                                                         DaoCriteria.Builder builder) {
        // Parameters are taken before the id column of the caller's row is cleared.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListItemFieldRow);
        // This changes the caller's row: the id column is set to an empty list for the select.
        sharePointListItemFieldRow.setColumnValue(SharePointListItemFieldRow.ID_INDEX, Collections.emptyList());
        // Only the id column filters here, and order is set descending. The caller's builder is
        // modified.
        String mainQuery = RowUtils.createSelect(sharePointListItemFieldRow, builder
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemFieldRow, SharePointListItemFieldRow.ID_INDEX))
                .setOrder(Ordering.DESC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(sharePointListItemFieldRow, mainQuery),
                params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(SharePointListItemFieldRow sharePointListItemFieldRow, String mainQuery) {
        // Unlike the other DAOs, this subquery has no grouping. It yields one max of the id column
        // over rows filtered on the point id column.
        String secondQuery = RowUtils.createSelect(sharePointListItemFieldRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemFieldRow, SharePointListItemFieldRow.POINT_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(sharePointListItemFieldRow, SharePointListItemFieldRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(sharePointListItemFieldRow)));
        // Cuts the final character of the subquery text before embedding it.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Every ":FieldId" placeholder is replaced by the subquery text.
        return mainQuery.replace(":FieldId", secondQuery);
    }

}
