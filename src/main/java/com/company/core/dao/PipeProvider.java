package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

/**
 * Tells the repository about blobs that a point takes over from its parent point instead of
 * writing them.
 */
public class PipeProvider {

    private final SessionFactory<?, ?> sessionFactory;

    public PipeProvider(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The row's blob with the prefix is, for the point, the one its parent points hold: the point
     * gets it as its own, so it stays readable through the point whatever happens to the parents.
     */
    public void fileNotChanged(Row row, PointRow pointRow, BlobPrefix blobPrefix) {
        sessionFactory.getDaoFactory().getFileDao().keepParentFile(row, pointRow, blobPrefix.getPrefix());
    }
}
