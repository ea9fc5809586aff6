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
        // Parameters are taken before column 0 is overwritten, so they keep the caller's values.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListRow);
        // This changes the caller's row. The select below is built from column 0 holding an empty
        // list.
        sharePointListRow.setColumnValue(0, Collections.emptyList());
        // Count of column 0, filtered on columns 0 and 15. Its ":ListId" placeholder is later
        // swapped for a subquery.
        String mainQuery = RowUtils.createSelect(sharePointListRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListRow.class))
                .setCountColumns(RowUtils.buildColumns(SharePointListRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(sharePointListRow, 0, 15)));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(sharePointListRow, mainQuery),
                params, long.class);
    }

    private String getRecursive(SharePointListRow sharePointListRow, String mainQuery) {
        // Subquery: rows filtered on column 13, grouped by column 1, taking the max of column 0
        // per group.
        String secondQuery = RowUtils.createSelect(sharePointListRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListRow, 13))
                .setGroupColumns(RowUtils.buildColumns(sharePointListRow, 1))
                .setMaxColumns(RowUtils.buildColumns(sharePointListRow, 0))
                .setOrderColumns(RowUtils.buildColumns(sharePointListRow)));
        // Drops the generated select's last character so the text can sit inside the main query.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Every ":ListId" in the main query becomes the subquery text. That filter then uses the
        // subquery's result instead of a bound value.
        return mainQuery.replace(":ListId", secondQuery);
    }

}
