package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListDaoImpl extends AbstractSharePointDao<SharePointListRow> implements SharePointListDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/%s";

    public SharePointListDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(SharePointListRow sharePointListRow) {
        // Parameters are taken before the id column is overwritten, so they keep the caller's
        // values.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListRow);
        // This changes the caller's row. The select below is built from the id column holding an
        // empty list.
        sharePointListRow.setColumnValue(SharePointListRow.ID_INDEX, Collections.emptyList());
        // Count of the id column, filtered on the id and status columns. Its ":ListId" placeholder
        // is later swapped for a subquery.
        String mainQuery = RowUtils.createSelect(sharePointListRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListRow.class))
                .setCountColumns(RowUtils.buildColumns(SharePointListRow.class, SharePointListRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(sharePointListRow, SharePointListRow.ID_INDEX, SharePointListRow.STATUS_INDEX)));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(sharePointListRow, mainQuery),
                params, long.class);
    }

    private String getRecursive(SharePointListRow sharePointListRow, String mainQuery) {
        // Subquery: rows filtered on the point id column, grouped by the external id column, taking
        // the max of the id column per group.
        String secondQuery = RowUtils.createSelect(sharePointListRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListRow, SharePointListRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(sharePointListRow, SharePointListRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(sharePointListRow, SharePointListRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(sharePointListRow)));
        // Drops the generated select's last character so the text can sit inside the main query.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Every ":ListId" in the main query becomes the subquery text. That filter then uses the
        // subquery's result instead of a bound value.
        return mainQuery.replace(":ListId", secondQuery);
    }

}
