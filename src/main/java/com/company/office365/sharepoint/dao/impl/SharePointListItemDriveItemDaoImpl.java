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
        // Parameters are captured before the id column of the caller's row is overwritten.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(sharePointListItemDriveItemRow);
        // Mutates the caller's row: the id column becomes an empty list for select generation.
        sharePointListItemDriveItemRow.setColumnValue(SharePointListItemDriveItemRow.ID_INDEX, Collections.emptyList());
        // Overrides the caller's builder: filter on the id and status columns, order on the created
        // column descending.
        String mainQuery = RowUtils.createSelect(sharePointListItemDriveItemRow, builder
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, SharePointListItemDriveItemRow.ID_INDEX, SharePointListItemDriveItemRow.STATUS_INDEX))
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemDriveItemRow.class, SharePointListItemDriveItemRow.CREATED_INDEX))
                .setOrder(Ordering.DESC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(sharePointListItemDriveItemRow, mainQuery), params,
                RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(SharePointListItemDriveItemRow sharePointListItemDriveItemRow, String mainQuery) {
        // Subquery: filtered on the point id column, grouped by the external id column, the max of
        // the id column per group.
        String secondQuery = RowUtils.createSelect(sharePointListItemDriveItemRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, SharePointListItemDriveItemRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, SharePointListItemDriveItemRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow, SharePointListItemDriveItemRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(sharePointListItemDriveItemRow)));
        // The last character of the subquery text is removed before it is spliced in.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Each ":DriveItemId" in the main query is replaced by the subquery text.
        return mainQuery.replace(":DriveItemId", secondQuery);
    }

}
