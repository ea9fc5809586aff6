package com.company.core.handler;

import com.company.core.dao.PointDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.gate.CacheableGate;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * A backup run: checks the permissions, gets the item to back up and its size, finds (or makes)
 * the backup object of the item in the repository, makes the new point (incremental on the
 * object's last point when the request asks for it and there is one, else full), backs the item
 * up into it, records the point's attributes and marks it complete, then reports. When the run
 * fails after making the point, the delete handler deletes the point, and the failure goes on.
 * The caches of the gates registered during the run are cleared at its end.
 *
 * @param <T> the result of the run
 * @param <S> the session factory
 * @param <I> the item backed up
 */
public abstract class AbstractBackupHandler<T, S extends SessionFactory<?, ?>, I> extends AbstractExtendedHandler<T, S> {

    private final Handler<?, S> deleteHandler;
    private final GateCacher gateCacher = new GateCacher();

    /**
     * The delete handler deletes the point that RepositoryUtil.getSourceSavepoint gives.
     */
    protected AbstractBackupHandler(Handler<?, S> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);

    protected abstract I getBackupItem(S sessionFactory);

    /**
     * The size of the item, added to the session's total size; null when unknown.
     */
    protected abstract Long getBackupSize(S sessionFactory, I item);

    /**
     * The name of the backup object as shown to the user.
     */
    protected abstract String getBackupName(S sessionFactory, I item);

    /**
     * The name that tells the backup object from others, the same in every run.
     */
    protected abstract String getPointName(S sessionFactory, I item);

    protected abstract void backupItems(S sessionFactory, PointRow pointRow, I item);

    protected abstract void logBackupDetails(S sessionFactory, I item);

    /**
     * Records the attributes of the point once its items are backed up.
     */
    protected void createPointAttributes(PointRow pointRow) {
    }

    public Handler<?, S> getDeleteHandler() {
        return deleteHandler;
    }

    public void addToCacheableGateSet(CacheableGate cacheableGate) {
        gateCacher.addToCacheableGateSet(cacheableGate);
    }

    protected void logDetails(String name, DetailedInfo detailedInfo) {
        getSessionFactory().info("{}: {} discovered, {} processed, {} saved", name, detailedInfo.getDiscoveredCount().get(),
                detailedInfo.getProcessedCount().get(), detailedInfo.getSavedCount().get());
    }

    @Override
    protected T doHandle() {
        S sessionFactory = getSessionFactory();
        try {
            if (!hasPermissions(sessionFactory)) {
                throw CommonException.build("There are no permissions to back up the source");
            }
            I item = getBackupItem(sessionFactory);
            Long backupSize = getBackupSize(sessionFactory, item);
            if (Objects.nonNull(backupSize)) {
                sessionFactory.getTotalSize().addAndGet(backupSize);
            }
            ObjectRow objectRow = getObjectRow(sessionFactory, getBackupName(sessionFactory, item), getPointName(sessionFactory, item));
            PointRow pointRow = createPoint(sessionFactory, objectRow);
            try {
                backupItems(sessionFactory, pointRow, item);
                createPointAttributes(pointRow);
                pointRow.setComplete(true);
                sessionFactory.getDaoFactory().getPointDao().update(pointRow);
            } catch (Throwable throwable) {
                deletePoint(sessionFactory, pointRow, throwable);
                throw CommonException.cast(throwable);
            }
            logBackupDetails(sessionFactory, item);
            sessionFactory.reportBackupDetails();
            sessionFactory.getStatus().setPointId(pointRow.getId());
            sessionFactory.info("Point {} of \"{}\" is complete", pointRow.getId(), objectRow.getName());
            return null;
        } finally {
            gateCacher.clearGateCache();
        }
    }

    private ObjectRow getObjectRow(S sessionFactory, String backupName, String pointName) {
        PointDao pointDao = sessionFactory.getDaoFactory().getPointDao();
        ObjectRow objectRow = pointDao.getObjectByExternalId(pointName);
        if (Objects.isNull(objectRow)) {
            objectRow = new ObjectRow();
            objectRow.generateId(sessionFactory);
            objectRow.setExternalId(pointName);
            objectRow.setName(backupName);
            pointDao.saveObject(objectRow);
        } else if (!Objects.equals(objectRow.getName(), backupName)) {
            objectRow.setName(backupName);
            pointDao.updateObject(objectRow);
        }
        return objectRow;
    }

    private PointRow createPoint(S sessionFactory, ObjectRow objectRow) {
        PointDao pointDao = sessionFactory.getDaoFactory().getPointDao();
        PointRow lastPointRow = pointDao.getLastPoint(objectRow);
        PointRow pointRow = new PointRow();
        pointRow.generateId(sessionFactory);
        pointRow.setObjectId(objectRow.getId());
        pointRow.setVersion(RepositoryUtil.getPointVersion());
        pointRow.setCreated(new Timestamp(System.currentTimeMillis()));
        pointRow.setComplete(false);
        if (BackupType.INCREMENTAL.name().equalsIgnoreCase(sessionFactory.getRequest().getBackup().getType())
                && Objects.nonNull(lastPointRow)) {
            pointRow.setType(BackupType.INCREMENTAL);
            pointRow.setParentId(lastPointRow.getId());
        } else {
            pointRow.setType(BackupType.FULL);
        }
        pointDao.save(pointRow);
        sessionFactory.info("Point {} of \"{}\" is {}{}", pointRow.getId(), objectRow.getName(), pointRow.getType(),
                pointRow.hasValue(PointRow.PARENT_ID_INDEX) ? " on point " + pointRow.getParentId() : "");
        return pointRow;
    }

    private void deletePoint(S sessionFactory, PointRow pointRow, Throwable cause) {
        sessionFactory.warn("The backup has failed ({}), its point {} is deleted", cause.getMessage(), pointRow.getId());
        try {
            RepositoryUtil.setSourceSavepoint(sessionFactory, pointRow);
            deleteHandler.init(sessionFactory);
            deleteHandler.handle();
        } catch (Throwable throwable) {
            sessionFactory.error("Cannot delete point {} of the failed backup: {}", pointRow.getId(), throwable.getMessage());
        }
    }
}
