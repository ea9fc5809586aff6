package com.company.core.util;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A row that a copy writes into the target repository, with the blob files of the source that go
 * with it and their prefixes.
 */
public class CopyHolder {

    private final Row row;
    private final List<Pair<File, BlobPrefix>> blobs;

    public CopyHolder(Row row) {
        this(row, Collections.emptyList());
    }

    public CopyHolder(Row row, List<Pair<File, BlobPrefix>> blobs) {
        this.row = row;
        this.blobs = blobs;
    }

    public Row getRow() {
        return row;
    }

    public List<Pair<File, BlobPrefix>> getBlobs() {
        return blobs;
    }
}
