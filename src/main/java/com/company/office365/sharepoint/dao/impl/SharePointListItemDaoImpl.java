package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemDaoImpl extends AbstractSharePointDao<SharePointListItemRow>
        implements SharePointListItemDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/item/%s";

    public SharePointListItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<SharePointListItemRow> getRecursive(SharePointListItemRow sharePointListItemRow,
                                                    DaoCriteria.Builder builder) {
        // Parameters are read before the id column is cleared, so they hold the caller's values.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListItemRow);
        // This mutates the caller's row. The select is generated with the id column as an empty
        // list.
        sharePointListItemRow.setColumnValue(SharePointListItemRow.ID_INDEX, Collections.emptyList());
        // The caller's builder is modified in place. Its filter and order settings are replaced:
        // the id and status columns filter, the created column orders descending.
        String mainQuery = RowUtils.createSelect(sharePointListItemRow, builder
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemRow, SharePointListItemRow.ID_INDEX, SharePointListItemRow.STATUS_INDEX))
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemRow.class, SharePointListItemRow.CREATED_INDEX))
                .setOrder(Ordering.DESC));
        // Rows are mapped through a mapper built from an empty row of this type.
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(sharePointListItemRow, mainQuery), params,
                RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public long getRecursiveCount(SharePointListItemRow sharePointListItemRow) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListItemRow);
        // Same mutation as in the list query: the id column is set to an empty list after the
        // parameters are taken.
        sharePointListItemRow.setColumnValue(SharePointListItemRow.ID_INDEX, Collections.emptyList());
        // Counts the id column with the same filter columns, id and status, that the list query
        // uses.
        String mainQuery = RowUtils.createSelect(sharePointListItemRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemRow.class))
                .setCountColumns(RowUtils.buildColumns(SharePointListItemRow.class, SharePointListItemRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemRow, SharePointListItemRow.ID_INDEX, SharePointListItemRow.STATUS_INDEX)));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                getRecursive(sharePointListItemRow, mainQuery), params, long.class);
    }

    private String getRecursive(SharePointListItemRow sharePointListItemRow, String mainQuery) {
        // Subquery: filtered on the point id column, grouped by the external list id and
        // external id columns, returning the max of the id column for each group.
        String secondQuery = RowUtils.createSelect(sharePointListItemRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemRow, SharePointListItemRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(sharePointListItemRow, SharePointListItemRow.EXTERNAL_LIST_ID_INDEX, SharePointListItemRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(sharePointListItemRow, SharePointListItemRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(sharePointListItemRow)));
        // The last character of the generated select is cut so it can be embedded.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Each ":ListItemId" placeholder is replaced by the subquery text.
        return mainQuery.replace(":ListItemId", secondQuery);
    }

}
