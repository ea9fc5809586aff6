package com.company.office365.onedrive.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

import java.util.Objects;

/**
 * Deletes the point the session works on (RepositoryUtil.getSourceSavepoint): the point of a
 * delete request, or the point of a failed backup or copy. A point that an incremental point has
 * as parent first hands that child the rows it still reads through it, see {@link #move}.
 *
 * @param <S> the session factory
 */
public class DeleteBackupHandler<S extends OneDriveSessionFactory<?, ?>> extends AbstractVoidHandler<S> {

    @Override
    protected void voidHandle() {
        S sessionFactory = getSessionFactory();
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        RetentionUtil.deletePoint(sessionFactory, pointRow,
                (objectRow, childPointRow) -> move(sessionFactory, objectRow, pointRow, childPointRow));
    }

    /**
     * Moves the drives, folders and files of the point being deleted to the point that takes its
     * place, which keeps the newest row of each of them; without such a point nothing is moved.
     *
     * @param toPointRow the child point, null when there is none
     */
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        if (Objects.isNull(toPointRow)) {
            return;
        }
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveItemRow.class, DriveItemRow.ID_INDEX,
                DriveItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveItemDao(),
                DriveItemRow.class, DriveItemRow.ID_INDEX, DriveItemRow.POINT_ID_INDEX, DriveItemRow.STATUS_INDEX);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveRow.class, DriveRow.ID_INDEX, DriveRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveDao(),
                DriveRow.class, DriveRow.ID_INDEX, DriveRow.POINT_ID_INDEX, DriveRow.STATUS_INDEX);
    }
}
