package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.CopyHolder;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Copies the point that the request names from the repository of the request into its target
 * repository, where the point keeps its id and its rows keep theirs. The point's rows with their
 * blob files are queued into the holders by prepareCopyData on a thread of its own while this one
 * writes them into the target: the blobs through copyBlob, the rows through processRow. An
 * incremental point can only follow the copy of its parent, which it takes as its parent in the
 * target; it writes only the blobs it holds itself, and processIncremental marks the others as
 * taken over unchanged. When the copy fails, the delete handler of the backup handler deletes what
 * was written of the point in the target.
 *
 * @param <S> the session factory
 */
public abstract class AbstractCopyHandler<S extends SessionFactory<?, ?>> extends AbstractVoidHandler<S> {

    /**
     * An empty file, copied as the blob of a row whose blob is missing in the source.
     */
    protected static final File EMPTY_FILE = createEmptyFile();

    private static final String PROPERTY_QUEUE_SIZE = "repository.copy.queue.size";
    private static final int PAGE_SIZE = 500;
    private static final CopyHolder END_OF_DATA = new CopyHolder(null);

    protected final BlockingQueue<CopyHolder> holders = new LinkedBlockingQueue<>(ApplicationContextProvider.getIntProperty(PROPERTY_QUEUE_SIZE));

    private final AbstractBackupHandler<?, S, ?> backupHandler;

    protected AbstractCopyHandler(AbstractBackupHandler<?, S, ?> backupHandler) {
        this.backupHandler = backupHandler;
    }

    /**
     * The session factory of the target repository, for the request given (the copy request with
     * the target repository as its repository).
     */
    protected abstract S createTargetSessionFactory(PrimaryProtocol.Request request);

    /**
     * Queues the point's rows into the holders.
     */
    protected abstract void prepareCopyData(S sessionFactory, PointRow pointRow);

    /**
     * Saves the row into the target repository of the session factory.
     */
    protected abstract void processRow(S sessionFactory, Row row);

    /**
     * Marks, in the target, the blobs that the incremental point takes over from its parents.
     */
    protected abstract void processIncremental(S sessionFactory, PointRow pointRow);

    /**
     * Saves the blob as the row's blob of the point in the target; returns its size.
     */
    protected long copyBlob(Pair<File, BlobPrefix> blob, SessionFactory<?, ?> targetSessionFactory, FileInputStream is, PointRow pointRow, Row row) {
        return targetSessionFactory.getDaoFactory().getFileDao().save(is, pointRow, row, blob.getRight(), false);
    }

    /**
     * Queues the point's own rows of the class, page by page.
     */
    protected <R extends Row> void processRowForBackCopyDiscrete(Dao<R> dao, PointRow pointRow, Class<R> rowClass, S sessionFactory) {
        R filter = RowUtils.newRow(rowClass);
        filter.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setOffset(0).setLimit(PAGE_SIZE);
        List<R> rows;
        do {
            rows = dao.getRows(filter, daoCriteria);
            daoCriteria.setOffset(daoCriteria.getOffset() + daoCriteria.getLimit());
            for (R row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
        } while (!rows.isEmpty());
    }

    @Override
    protected void voidHandle() {
        S sessionFactory = getSessionFactory();
        PrimaryProtocol.Request request = sessionFactory.getRequest();
        if (StringUtils.isEmpty(request.getTargetRepository())) {
            throw CommonException.build("The request names no target repository");
        }
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        S targetSessionFactory = createTargetSessionFactory(request.toBuilder().setRepository(request.getTargetRepository()).build());
        targetSessionFactory.setLogger(sessionFactory.getLogger());
        PointRow targetPointRow = createTargetPoint(sessionFactory, targetSessionFactory, pointRow);
        try {
            copyRows(sessionFactory, targetSessionFactory, pointRow, targetPointRow);
            if (pointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
                processIncremental(targetSessionFactory, targetPointRow);
            }
            targetPointRow.setComplete(true);
            targetSessionFactory.getDaoFactory().getPointDao().update(targetPointRow);
        } catch (Throwable throwable) {
            deleteTargetPoint(sessionFactory, targetSessionFactory, targetPointRow, throwable);
            throw CommonException.cast(throwable);
        }
        sessionFactory.reportBackupDetails();
        sessionFactory.getStatus().setPointId(targetPointRow.getId());
        sessionFactory.info("Point {} has been copied to \"{}\"", pointRow.getId(), request.getTargetRepository());
    }

    // Writes the point (not complete yet) and, if needed, its backup object into the target.
    private PointRow createTargetPoint(S sessionFactory, S targetSessionFactory, PointRow pointRow) {
        PointDao targetPointDao = targetSessionFactory.getDaoFactory().getPointDao();
        if (Objects.nonNull(targetPointDao.get(pointRow.getId()))) {
            throw CommonException.build("Point \"%s\" is in the target repository already", pointRow.getId());
        }
        if (pointRow.hasValue(PointRow.PARENT_ID_INDEX) && Objects.isNull(targetPointDao.get(pointRow.getParentId()))) {
            throw CommonException.build("Point \"%s\" is incremental on point \"%s\", which has not been copied to the target repository",
                    pointRow.getId(), pointRow.getParentId());
        }
        if (Objects.isNull(targetPointDao.getObject(pointRow))) {
            targetPointDao.saveObject(sessionFactory.getDaoFactory().getPointDao().getObject(pointRow));
        }
        PointRow targetPointRow = pointRow.newInstance();
        for (int i = 0; i < pointRow.getColumnNames().length; i++) {
            targetPointRow.setColumnValue(i, pointRow.getGenericColumnValue(i));
        }
        targetPointRow.setComplete(false);
        targetPointDao.save(targetPointRow);
        try {
            targetSessionFactory.getDaoFactory().getFileDao().copyOwnBlobs(sessionFactory.getDaoFactory().getFileDao(), pointRow, pointRow);
        } catch (Throwable throwable) {
            deleteTargetPoint(sessionFactory, targetSessionFactory, targetPointRow, throwable);
            throw CommonException.cast(throwable);
        }
        return targetPointRow;
    }

    private void copyRows(S sessionFactory, S targetSessionFactory, PointRow pointRow, PointRow targetPointRow) throws InterruptedException, IOException {
        AtomicReference<Throwable> producerFailure = new AtomicReference<>();
        Thread producer = new Thread(() -> {
            SessionUtil.setSession(sessionFactory);
            try {
                prepareCopyData(sessionFactory, pointRow);
                PointAttributeRow attributeFilter = new PointAttributeRow();
                attributeFilter.setPointId(pointRow.getId());
                for (PointAttributeRow attributeRow : sessionFactory.getDaoFactory().getPointAttributeDao().getRows(attributeFilter)) {
                    QueueUtils.offer(new CopyHolder(attributeRow), holders);
                }
            } catch (Throwable throwable) {
                producerFailure.set(throwable);
            } finally {
                try {
                    holders.put(END_OF_DATA);
                } catch (InterruptedException e) {
                    // The copying thread has given up and no longer takes holders.
                    Thread.currentThread().interrupt();
                }
            }
        });
        producer.start();
        try {
            for (CopyHolder holder = holders.take(); holder != END_OF_DATA; holder = holders.take()) {
                sessionFactory.isAborted();
                copyHolder(sessionFactory, targetSessionFactory, targetPointRow, holder);
            }
            producer.join();
        } catch (Throwable throwable) {
            producer.interrupt();
            throw throwable;
        }
        if (Objects.nonNull(producerFailure.get())) {
            throw CommonException.cast(producerFailure.get());
        }
    }

    private void copyHolder(S sessionFactory, S targetSessionFactory, PointRow targetPointRow, CopyHolder holder) throws IOException {
        Row row = holder.getRow();
        for (Pair<File, BlobPrefix> blob : holder.getBlobs()) {
            if (!blob.getLeft().isFile()) {
                sessionFactory.warn("Blob \"{}\" of row {} is not in the repository, it is not copied", blob.getLeft(),
                        row.getGenericColumnValue(IndexDefinition.INTERNAL_ID));
                continue;
            }
            try (FileInputStream is = new FileInputStream(blob.getLeft())) {
                long size = copyBlob(blob, targetSessionFactory, is, targetPointRow, row);
                sessionFactory.getTotalSize().addAndGet(size);
                sessionFactory.getProcessedSize().addAndGet(size);
            }
        }
        processRow(targetSessionFactory, row);
    }

    private void deleteTargetPoint(S sessionFactory, S targetSessionFactory, PointRow targetPointRow, Throwable cause) {
        sessionFactory.warn("The copy has failed ({}), point {} is deleted from the target repository", cause.getMessage(),
                targetPointRow.getId());
        try {
            RepositoryUtil.setSourceSavepoint(targetSessionFactory, targetPointRow);
            Handler<?, S> deleteHandler = backupHandler.getDeleteHandler();
            deleteHandler.init(targetSessionFactory);
            deleteHandler.handle();
        } catch (Throwable throwable) {
            sessionFactory.error("Cannot delete point {} from the target repository: {}", targetPointRow.getId(), throwable.getMessage());
        }
    }

    private static File createEmptyFile() {
        try {
            File file = File.createTempFile("empty", ".blob");
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
