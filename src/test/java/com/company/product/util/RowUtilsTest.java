package com.company.product.util;

import com.company.core.dao.model.data.Status;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RowUtilsTest {

    private static SharePointListItemRow chainFilter() {
        SharePointListItemRow row = new SharePointListItemRow();
        row.setExternalListId("L");
        row.setColumnValue(SharePointListItemRow.POINT_ID_INDEX, List.of("p2", "p1"));
        row.setColumnValue(SharePointListItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        return row;
    }

    @Test
    void withoutFilterColumnsEveryValueOfTheRowFiltersAndThePrimaryKeyOrders() {
        String sql = RowUtils.createSelect(chainFilter(), DaoCriteria.newBuilder().setOffset(10).setLimit(5));

        assertEquals(" FROM \"SharePointListItems\" WHERE \"ExternalListId\" = :ExternalListId AND \"PointId\" IN (:PointId)"
                + " AND \"Status\" <> :Status ORDER BY \"ListItemId\" ASC OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY;", sql.substring(sql.indexOf(" FROM")));
        MapSqlParameterSource params = RowUtils.mapSqlParameters(chainFilter());
        assertEquals("DELETE", params.getValue("Status"));
        assertEquals(List.of("p2", "p1"), params.getValue("PointId"));
    }

    @Test
    void filterColumnsAloneFilterAndAnAggregateIsNotOrdered() {
        SharePointListItemRow row = chainFilter();
        String sql = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(row, 13))
                .setGroupColumns(RowUtils.buildColumns(row, 2, 1))
                .setMaxColumns(RowUtils.buildColumns(row, 0))
                .setOrderColumns(RowUtils.buildColumns(row)));

        assertEquals("SELECT MAX(\"ListItemId\") FROM \"SharePointListItems\" WHERE \"PointId\" IN (:PointId)"
                + " GROUP BY \"ExternalListId\", \"ExternalListItemId\";", sql);
    }

    @Test
    void checksumFollowsTheValuesAndTheEqualityOfObjects() {
        int[] indexes = {2, 4};

        assertEquals(RowUtils.checksum(named("a"), indexes), RowUtils.checksum(named("a"), indexes));
        assertNotEquals(RowUtils.checksum(named("a"), indexes), RowUtils.checksum(named("b"), indexes));
        List<Object> withObject = RowUtils.convertRowToObjectList(named("a"), indexes);
        withObject.add(new ArrayList<>(List.of("x")));
        List<Object> withEqualObject = RowUtils.convertRowToObjectList(named("a"), indexes);
        withEqualObject.add(new ArrayList<>(List.of("x")));
        assertEquals(RowUtils.checksum(withObject), RowUtils.checksum(withEqualObject));
    }

    private static SharePointListItemRow named(String name) {
        SharePointListItemRow row = chainFilter();
        row.setName(name);
        return row;
    }

    @Test
    void vidPathsGiveTheIdsOfTheirVids() {
        String path = "/" + RowUtils.getVid("SITE", "s1") + "/" + RowUtils.getVid("SITE", "s2") + "/" + RowUtils.getVid("LIST", "l1");

        assertEquals("s2", RowUtils.getIdByLastVidPrefix(path, "SITE"));
        assertNull(RowUtils.getIdByLastVidPrefix(path, "ITEM"));
        assertEquals("/s1/s2/l1", RowUtils.removeVidPrefixesFromPath(path));
        assertEquals("SITE:a/SITE:b", RowUtils.getVids(id -> RowUtils.getVid("SITE", id), "a/b"));
    }
}
