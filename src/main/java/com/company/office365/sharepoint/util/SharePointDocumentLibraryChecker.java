/*
 * Remembers SharePoint list ids that the Graph service reported as not being document libraries,
 * so callers can check an id before requesting drive items for it again. Ids are held in a static
 * set that is only added to, never cleared.
 */
package com.company.office365.sharepoint.util;

import com.microsoft.graph.http.GraphServiceException;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class SharePointDocumentLibraryChecker {

    private SharePointDocumentLibraryChecker() {
        //to avoid instantiation
    }

    public static String ERROR_MESSAGE_ITEM_IS_NOT_DOCUMENT_LIBRARY = "Cannot request driveItem for an item that is not in a document library";

    private static final Set<String> notDocumentLibraryListIds = new HashSet<>();

    public static void addToNotDocumentLibraryListIds(String listId) {
        notDocumentLibraryListIds.add(listId);
    }

    public static boolean isKnownAsNotDocumentLibraryList(String listId) {
        return notDocumentLibraryListIds.contains(listId);
    }

    public static boolean isNotDocumentLibraryListThrowable(Throwable throwable, String listId) {
        boolean result = false;
        GraphServiceException graphServiceException = SharePointUtils.getGraphServiceException(throwable);
        if (Objects.nonNull(graphServiceException)) {
            // Compares the service error message with the constant ignoring case; a match also
            // records listId as a side effect.
            result = ERROR_MESSAGE_ITEM_IS_NOT_DOCUMENT_LIBRARY.equalsIgnoreCase(graphServiceException.getServiceError().message);
            if (result) {
                addToNotDocumentLibraryListIds(listId);
            }
        }
        return result;
    }

}
