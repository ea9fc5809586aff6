/*
 * Extends the base move of backup data between points with the SharePoint row types. After the
 * base class moves its own data, each SharePoint row type is moved from the source point to the
 * target point through RetentionUtil.moveItems. For most types, cleanupDuplicatedRows then runs on
 * the target point, but field, attachment and comment rows are only moved. Site rows get an extra
 * step for stream repositories: duplicated site rows at the target are found by external id, and
 * parent links are repointed before the cleanup runs. The handler keeps no state between calls.
 */
package com.company.office365.sharepoint.handler.delete;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, and the type parameter lets the handler work
 * with any SharePoint session factory.
 */
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class SharePointDeleteBackupHandler<S extends SharePointSessionFactory<?, ?>> extends DeleteBackupHandler<S> {

    /**
     * The steps run in a fixed order, one per row type, and sites come last. Every step after the
     * base move needs a target point, because rows are moved into it and deduplicated there.
     */
    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        super.move(sessionFactory, objectRow, fromPointRow, toPointRow);

        // A null target leaves only the base class's handling; no SharePoint rows are moved or
        // cleaned up.
        if (Objects.isNull(toPointRow)) {
            return;
        }

        processListColumns(sessionFactory, fromPointRow, toPointRow);
        processListContentTypes(sessionFactory, fromPointRow, toPointRow);
        processListItemDriveItems(sessionFactory, fromPointRow, toPointRow);
        processListItems(sessionFactory, fromPointRow, toPointRow);
        processListItemFields(sessionFactory, fromPointRow, toPointRow);
        processListItemAttachments(sessionFactory, fromPointRow, toPointRow);
        processListItemComments(sessionFactory, fromPointRow, toPointRow);
        processLists(sessionFactory, fromPointRow, toPointRow);
        processSharePointSiteUsers(sessionFactory, fromPointRow, toPointRow);
        processSites(sessionFactory, fromPointRow, toPointRow);
    }

    /**
     * Moves column rows keyed by their id and point id columns. It then removes duplicates at the
     * target, judged by id, point id and status, because rows with the same id may now sit at both
     * points' data. Content types, drive items, list items, lists and site users follow the same
     * pattern.
     */
    private void processListColumns(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListColumnRow.class,
                SharePointListColumnRow.ID_INDEX, SharePointListColumnRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListColumnDao(),
                SharePointListColumnRow.class, SharePointListColumnRow.ID_INDEX, SharePointListColumnRow.POINT_ID_INDEX, SharePointListColumnRow.STATUS_INDEX
        );
    }

    private void processListContentTypes(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListContentTypeRow.class,
                SharePointListContentTypeRow.ID_INDEX, SharePointListContentTypeRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListContentTypeDao(),
                SharePointListContentTypeRow.class, SharePointListContentTypeRow.ID_INDEX, SharePointListContentTypeRow.POINT_ID_INDEX, SharePointListContentTypeRow.STATUS_INDEX
        );
    }

    private void processListItemDriveItems(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListItemDriveItemRow.class,
                SharePointListItemDriveItemRow.ID_INDEX, SharePointListItemDriveItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao(),
                SharePointListItemDriveItemRow.class, SharePointListItemDriveItemRow.ID_INDEX, SharePointListItemDriveItemRow.POINT_ID_INDEX, SharePointListItemDriveItemRow.STATUS_INDEX);
    }

    private void processListItems(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListItemRow.class,
                SharePointListItemRow.ID_INDEX, SharePointListItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListItemDao(),
                SharePointListItemRow.class, SharePointListItemRow.ID_INDEX, SharePointListItemRow.POINT_ID_INDEX, SharePointListItemRow.STATUS_INDEX);
    }

    /**
     * Field rows are moved but not deduplicated, unlike columns, items or lists.
     */
    private void processListItemFields(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListItemFieldRow.class,
                SharePointListItemFieldRow.ID_INDEX, SharePointListItemFieldRow.POINT_ID_INDEX);
    }

    /**
     * Attachment rows are moved only; no duplicate cleanup runs for them.
     */
    private void processListItemAttachments(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListItemAttachmentRow.class,
                SharePointListItemAttachmentRow.ID_INDEX, SharePointListItemAttachmentRow.POINT_ID_INDEX);
    }

    /**
     * Comment rows are moved only; no duplicate cleanup runs for them.
     */
    private void processListItemComments(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListItemCommentRow.class,
                SharePointListItemCommentRow.ID_INDEX, SharePointListItemCommentRow.POINT_ID_INDEX);
    }

    private void processLists(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointListRow.class,
                SharePointListRow.ID_INDEX, SharePointListRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListDao(),
                SharePointListRow.class, SharePointListRow.ID_INDEX, SharePointListRow.POINT_ID_INDEX, SharePointListRow.STATUS_INDEX);
    }

    private void processSharePointSiteUsers(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointSiteUserRow.class,
                SharePointSiteUserRow.ID_INDEX, SharePointSiteUserRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointSiteUserDao(),
                SharePointSiteUserRow.class, SharePointSiteUserRow.ID_INDEX, SharePointSiteUserRow.POINT_ID_INDEX, SharePointSiteUserRow.STATUS_INDEX
        );
    }

    /**
     * Moves site rows first, so the parent repair below sees them already at the target point.
     */
    private void processSites(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow,
                toPointRow, SharePointSiteRow.class,
                SharePointSiteRow.ID_INDEX, SharePointSiteRow.POINT_ID_INDEX);

        // The parent repair runs only when the repository provider reports a stream repository.
        // Otherwise sites get the same move and cleanup as the other types.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            // getRows() takes no point: the grouping takes the target point's site rows alone, and
            // the parent repair covers every stored site row.
            final List<SharePointSiteRow> siteRows =
                    sessionFactory.getDaoFactory().getSharePointSiteDao().getRows();
            // Groups the target point's site rows by external id. A group of two or more rows
            // means the same site has several rows at the target after the move.
            final Map<String, List<SharePointSiteRow>> map = siteRows.stream()
                    .filter(siteRow -> Objects.equals(siteRow.getPointId(), toPointRow.getId()))
                    .collect(Collectors.groupingBy(SharePointSiteRow::getExternalId));
            for (Map.Entry<String, List<SharePointSiteRow>> entry : map.entrySet()) {
                final List<SharePointSiteRow> rows = entry.getValue();
                // A single row has no duplicate, so there is no parent link to repoint.
                if (Objects.equals(rows.size(), 1)) {
                    continue;
                }
                // Sorts by modified time in ascending order, so the oldest row comes first. For
                // example, rows modified at 5, 2 and 9 become 2, 5, 9, giving oldRow the row at 2
                // and newRow the row at 5. With three or more rows, only these two oldest rows are
                // paired.
                Collections.sort(rows, Comparator.comparing(SharePointSiteRow::getModified));
                final SharePointSiteRow oldRow = rows.get(0);
                final SharePointSiteRow newRow = rows.get(1);
                //update parent id
                for (SharePointSiteRow siteRow : siteRows) {
                    if (Objects.equals(siteRow.getParentId(), oldRow.getId())) {
                        siteRow.setParentId(newRow.getId());
                    }
                }
            }
            // Writes every loaded site row back, changing only the parent id column and matching
            // on id. Rows the loop left alone are written with their current parent id.
            sessionFactory.getDaoFactory().getSharePointSiteDao().update(siteRows,
                    DaoCriteria.newBuilder()
                            .setModifyColumns(RowUtils.buildColumns(SharePointSiteRow.class, new int[]{SharePointSiteRow.PARENT_ID_INDEX}))
                            .setFilterColumns(RowUtils.buildColumns(SharePointSiteRow.class, new int[]{SharePointSiteRow.ID_INDEX}))
                            .build());
        }
        // Runs after the parent repair, so parent links already name newRow when duplicates at the
        // target are cleaned up.
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointSiteDao(),
                SharePointSiteRow.class, SharePointSiteRow.ID_INDEX, SharePointSiteRow.POINT_ID_INDEX, SharePointSiteRow.STATUS_INDEX);
    }

}
