package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.jdbc.ConnectionHolder;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blobs of the repository, files under its blob folder: blobs/POINT/OWNER/PREFIXcontent.blob,
 * where POINT is the id of the point that wrote the blob, OWNER the blob file name of the row it
 * belongs to (its internal id) and PREFIX the blob prefix. Reading a blob through a point finds
 * it in the point or, when the point took it over unchanged, in the nearest of its parents.
 */
public class FileDao implements SessionFactoryHolder<SessionFactory<?, ?>> {

    private static final String BLOB_FILE_SUFFIX = "content.blob";
    private static final String PROPERTY_BLOB_FOLDER = "repository.blob.folder";
    private static final String SAFE_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-";
    private static final char ESCAPE = '%';
    private static final char OWNER_PART_SEPARATOR = '-';

    private final Map<String, List<String>> pointIds = new ConcurrentHashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    @Override
    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Saves the bytes as the row's blob of the point; returns its size.
     */
    public long save(byte[] data, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        return save(new ByteArrayInputStream(data), pointRow, row, blobPrefix.getPrefix(), true);
    }

    public long save(InputStream is, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        return save(is, pointRow, row, blobPrefix.getPrefix(), true);
    }

    public long save(InputStream is, PointRow pointRow, Row row, BlobPrefix blobPrefix, boolean closeStream) {
        return save(is, pointRow, row, blobPrefix.getPrefix(), closeStream);
    }

    /**
     * Saves the rest of the stream as the row's blob of the point, replacing the point's earlier
     * one; returns its size. The stream is closed afterwards when closeStream is set, else it is
     * left to the caller.
     */
    public long save(InputStream is, PointRow pointRow, Row row, String prefix, boolean closeStream) {
        File file = getPointFile(pointRow.getId(), row, prefix);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            return Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw CommonException.build(e);
        } finally {
            if (closeStream) {
                try {
                    is.close();
                } catch (IOException e) {
                    sessionFactory.warn("Cannot close the stream of blob \"{}\": {}", file, e.getMessage());
                }
            }
        }
    }

    public File getFile(Row row, PointRow pointRow, BlobPrefix blobPrefix) {
        return getFile(row, pointRow, blobPrefix.getPrefix());
    }

    /**
     * The row's blob as the point sees it: the file of the point or of its nearest parent that has
     * it. When none has it, the point's own file, which does not exist.
     */
    public File getFile(Row row, PointRow pointRow, String prefix) {
        for (String pointId : getPointIds(pointRow)) {
            File file = getPointFile(pointId, row, prefix);
            if (file.exists()) {
                return file;
            }
        }
        return getPointFile(pointRow.getId(), row, prefix);
    }

    /**
     * The content of the row's blob as the point sees it.
     */
    public byte[] readFull(Row row, PointRow pointRow, BlobPrefix blobPrefix) {
        try {
            return Files.readAllBytes(getFile(row, pointRow, blobPrefix).toPath());
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * The name that other blobs are filed under for the row, such as the image stubs of a list's
     * items: its external id, which is known wherever the row is (a copy knows a list by the external
     * id its items hold), or its internal id when it has none.
     */
    public String getBlobFileName(Row row) {
        String externalId = row.getStringColumnValue(IndexDefinition.EXTERNAL_ID);
        return Objects.nonNull(externalId) ? externalId : row.getStringColumnValue(IndexDefinition.INTERNAL_ID);
    }

    /**
     * Makes the blob that the point's parents hold for the row the point's own, as a link to the
     * same file (a copy where links are not possible). Nothing happens when the point has its own
     * blob already or no parent has one.
     */
    public void keepParentFile(Row row, PointRow pointRow, String prefix) {
        File own = getPointFile(pointRow.getId(), row, prefix);
        if (own.exists()) {
            return;
        }
        List<String> chain = getPointIds(pointRow);
        for (String pointId : chain.subList(1, chain.size())) {
            File parentFile = getPointFile(pointId, row, prefix);
            if (parentFile.exists()) {
                link(parentFile, own);
                return;
            }
        }
        sessionFactory.debug("No parent of point {} holds blob \"{}\" of row {}", pointRow.getId(), prefix, getBlobFileName(row));
    }

    private void link(File source, File target) {
        try {
            Files.createDirectories(target.getParentFile().toPath());
            try {
                Files.createLink(target.toPath(), source.toPath());
            } catch (UnsupportedOperationException | IOException e) {
                if (e instanceof FileAlreadyExistsException) {
                    return;
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * Hands the blobs of the point over to the other point, which takes its rows: each blob that
     * the other point has no blob of its own for is moved there, the rest stay to be deleted with
     * the point. The blobs of the point itself (filed under its own id) stay too.
     */
    public void moveBlobs(PointRow fromPointRow, PointRow toPointRow) {
        File fromFolder = getPointFolder(fromPointRow.getId());
        File[] owners = fromFolder.listFiles(File::isDirectory);
        if (Objects.isNull(owners)) {
            return;
        }
        File toFolder = getPointFolder(toPointRow.getId());
        for (File owner : owners) {
            if (owner.getName().equals(encode(fromPointRow.getId()))) {
                continue;
            }
            File[] files = owner.listFiles(File::isFile);
            for (File file : Objects.requireNonNull(files)) {
                File target = new File(new File(toFolder, owner.getName()), file.getName());
                if (target.exists()) {
                    continue;
                }
                try {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.move(file.toPath(), target.toPath());
                } catch (IOException e) {
                    throw CommonException.build(e);
                }
            }
        }
    }

    /**
     * Copies the blobs that the other repository's point holds for the row itself (filed in the
     * point under the row's id) into this repository's same point, such as the blobs of a point.
     */
    public void copyOwnBlobs(FileDao source, Row row, PointRow pointRow) {
        File[] files = source.getPointFile(pointRow.getId(), row, "").getParentFile().listFiles(File::isFile);
        for (File file : Objects.requireNonNullElse(files, new File[0])) {
            File target = new File(getPointFile(pointRow.getId(), row, "").getParentFile(), file.getName());
            try {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw CommonException.build(e);
            }
        }
    }

    /**
     * Deletes every blob that the point wrote or took over.
     */
    public void deleteBlobs(PointRow pointRow) {
        deleteRecursively(getPointFolder(pointRow.getId()));
    }

    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (Objects.nonNull(children)) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            sessionFactory.warn("Cannot delete blob file \"{}\"", file);
        }
    }

    /**
     * The folder of the blobs of all points.
     */
    public File getBlobFolder() {
        return new File(ConnectionHolder.getRepositoryFolder(sessionFactory), ApplicationContextProvider.getRequiredProperty(PROPERTY_BLOB_FOLDER));
    }

    /**
     * The name of the row owning the blobs in the folder: the folder's name (the row's internal id),
     * or its part after the second "-" (the row's blob file name, which may hold "-" itself) for
     * the blobs of stubs named "ITEM-IMAGE-OWNER".
     */
    public String getOwnerName(File ownerFolder) {
        String name = decode(ownerFolder.getName());
        return name.substring(name.indexOf(OWNER_PART_SEPARATOR, name.indexOf(OWNER_PART_SEPARATOR) + 1) + 1);
    }

    private File getPointFolder(String pointId) {
        return new File(getBlobFolder(), encode(pointId));
    }

    private File getPointFile(String pointId, Row row, String prefix) {
        return new File(new File(getPointFolder(pointId), encode(row.getStringColumnValue(IndexDefinition.INTERNAL_ID))),
                encode(prefix + BLOB_FILE_SUFFIX));
    }

    private List<String> getPointIds(PointRow pointRow) {
        return pointIds.computeIfAbsent(pointRow.getId(), id -> sessionFactory.getDaoFactory().getPointDao().getAllParentIds(id));
    }

    // Names are kept as they are where they use safe characters only; any other character is
    // written as "%" and the hex of its UTF-8 bytes, so different names stay different files.
    private static String encode(String name) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (SAFE_CHARACTERS.indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append(ESCAPE).append(String.format("%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }

    private static String decode(String name) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ESCAPE && i + 2 < name.length()) {
                decoded.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                decoded.write(c);
            }
        }
        return decoded.toString(StandardCharsets.UTF_8);
    }
}
