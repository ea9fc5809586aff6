package com.company.core;

import com.company.core.dao.FileDao;
import com.company.core.data.SessionFactory;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Removes the blobs that no row refers to any more, after rows have been deleted. Each kind of
 * blob is registered with the start of its file names, the Row class that owns it and the column of
 * that class holding the owner's blob file name; a blob whose owner no row of the class names is
 * deleted. Blobs of kinds nobody registered are left alone.
 */
public final class BlobCleanup {

    private static final String PARAM_OWNERS = "Owners";
    private static final int OWNER_BATCH_SIZE = 500;

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private BlobCleanup() {
    }

    public static void registerHandler(String blobName, Class<? extends Row> rowClass, int columnIndex) {
        HANDLERS.add(new Handler(blobName, rowClass, columnIndex));
    }

    /**
     * Deletes the blobs of the session's repository whose owner rows are gone, and the folders
     * left empty.
     */
    public static void cleanup(SessionFactory<?, ?> sessionFactory) {
        FileDao fileDao = sessionFactory.getDaoFactory().getFileDao();
        Map<Handler, Map<String, List<File>>> blobs = new HashMap<>();
        File[] pointFolders = fileDao.getBlobFolder().listFiles(File::isDirectory);
        for (File pointFolder : Objects.requireNonNullElse(pointFolders, new File[0])) {
            for (File ownerFolder : Objects.requireNonNull(pointFolder.listFiles(File::isDirectory))) {
                for (File file : Objects.requireNonNull(ownerFolder.listFiles(File::isFile))) {
                    Handler handler = getHandler(file.getName());
                    if (Objects.nonNull(handler)) {
                        blobs.computeIfAbsent(handler, h -> new HashMap<>())
                                .computeIfAbsent(fileDao.getOwnerName(ownerFolder), owner -> new ArrayList<>()).add(file);
                    }
                }
            }
        }
        int count = 0;
        for (Map.Entry<Handler, Map<String, List<File>>> entry : blobs.entrySet()) {
            Set<String> owners = getExistingOwners(sessionFactory, entry.getKey(), new ArrayList<>(entry.getValue().keySet()));
            for (Map.Entry<String, List<File>> ownerBlobs : entry.getValue().entrySet()) {
                if (!owners.contains(ownerBlobs.getKey())) {
                    for (File file : ownerBlobs.getValue()) {
                        count += delete(sessionFactory, file) ? 1 : 0;
                        File ownerFolder = file.getParentFile();
                        String[] left = ownerFolder.list();
                        if (Objects.nonNull(left) && left.length == 0) {
                            delete(sessionFactory, ownerFolder);
                        }
                    }
                }
            }
        }
        sessionFactory.info("{} blobs without rows have been deleted", count);
    }

    // The handler whose blob name starts the file name, the most specific one when several do.
    private static Handler getHandler(String fileName) {
        return HANDLERS.stream().filter(handler -> fileName.startsWith(handler.blobName))
                .max(Comparator.comparingInt(handler -> handler.blobName.length())).orElse(null);
    }

    /**
     * The owners that a row of the handler's class names, in the registered column or, for the blobs
     * filed under a row's blob file name (FileDao.getBlobFileName), in its external id column.
     */
    private static Set<String> getExistingOwners(SessionFactory<?, ?> sessionFactory, Handler handler, List<String> owners) {
        Row row = RowUtils.newRow(handler.rowClass);
        String table = SqlUtils.quote(row.getTableName());
        String column = SqlUtils.quote(row.getColumnNames()[handler.columnIndex]);
        String sql = "SELECT DISTINCT " + column + " FROM " + table + " WHERE " + column + " IN (:" + PARAM_OWNERS + ")";
        String externalIdColumn = RowUtils.getColumnName(row, IndexDefinition.EXTERNAL_ID);
        if (Objects.nonNull(externalIdColumn)) {
            String external = SqlUtils.quote(externalIdColumn);
            sql += " UNION SELECT DISTINCT " + external + " FROM " + table + " WHERE " + external + " IN (:" + PARAM_OWNERS + ")";
        }
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < owners.size(); i += OWNER_BATCH_SIZE) {
            existing.addAll(sessionFactory.getDaoFactory().getSystemDao().queryList(sql,
                    new MapSqlParameterSource(PARAM_OWNERS, owners.subList(i, Math.min(owners.size(), i + OWNER_BATCH_SIZE))), String.class));
        }
        return existing;
    }

    private static boolean delete(SessionFactory<?, ?> sessionFactory, File file) {
        if (!file.delete()) {
            sessionFactory.warn("Cannot delete blob file \"{}\"", file);
            return false;
        }
        return true;
    }

    private static final class Handler {

        private final String blobName;
        private final Class<? extends Row> rowClass;
        private final int columnIndex;

        private Handler(String blobName, Class<? extends Row> rowClass, int columnIndex) {
            this.blobName = blobName;
            this.rowClass = rowClass;
            this.columnIndex = columnIndex;
        }
    }
}
