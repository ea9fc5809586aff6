package com.company.office365.sharepoint.dao.impl;

import com.company.office365.sharepoint.dao.AbstractSharePointDao;
import com.company.office365.sharepoint.dao.SharePointListItemDriveItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemDriveItemDaoImpl extends AbstractSharePointDao<SharePointListItemDriveItemRow>
        implements SharePointListItemDriveItemDao {

    /**
     * Folder of the drive item SQL scripts. The trailing %s is a format slot left for a script
     * name.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/item/drive/item/%s";

    public SharePointListItemDriveItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<SharePointListItemDriveItemRow> getRecursive(SharePointListItemDriveItemRow sharePointListItemDriveItemRow,
                                                             DaoCriteria.Builder builder) {
        // Parameters are captured before column 0 of the caller's row is overwritten.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListItemDriveItemRow);
        // Mutates the caller's row: column 0 becomes an empty list for select generation.
        sharePointListItemDriveItemRow.setColumnValue(0, Collections.emptyList());
        // Overrides the caller's builder: filter on columns 0 and 17, order on column 8
        // descending.
        String mainQuery = RowUtils.createSelect(sharePointListItemDriveItemRow, builder
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, 0, 17))
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemDriveItemRow.class, 8))
                .setOrder(Ordering.DESC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(sharePointListItemDriveItemRow, mainQuery), params,
                RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(SharePointListItemDriveItemRow sharePointListItemDriveItemRow, String mainQuery) {
        // Subquery: filtered on column 15, grouped by column 1, the max of column 0 per group.
        String secondQuery = RowUtils.createSelect(sharePointListItemDriveItemRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, 15))
                .setGroupColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, 1))
                .setMaxColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, 0))
                .setOrderColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow)));
        // The last character of the subquery text is removed before it is spliced in.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Each ":DriveItemId" in the main query is replaced by the subquery text.
        return mainQuery.replace(":DriveItemId", secondQuery);
    }

}
