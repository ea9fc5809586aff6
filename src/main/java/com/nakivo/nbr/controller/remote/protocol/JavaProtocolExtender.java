package com.nakivo.nbr.controller.remote.protocol;

/**
 * Hand-written companions of the JavaProtocol messages: the entry types of the requests and the
 * flags of the items that list and search results carry.
 */
public final class JavaProtocolExtender {

    /**
     * The item can be opened: it holds other items.
     */
    public static final int FLAG_CONTAINER = 1;

    /**
     * The item is a document library.
     */
    public static final int FLAG_DOCUMENT_LIBRARY = 2;

    private JavaProtocolExtender() {
    }

    /**
     * The application a request is for; the request names it in its entryType field.
     */
    public enum EntryType {
        SHARE_POINT_GROUP,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_NON_PERSONAL
    }

    public static int getContainerOrNothingFlag(boolean container) {
        return container ? FLAG_CONTAINER : 0;
    }

    public static int getDocumentLibraryFlags() {
        return FLAG_CONTAINER | FLAG_DOCUMENT_LIBRARY;
    }
}
