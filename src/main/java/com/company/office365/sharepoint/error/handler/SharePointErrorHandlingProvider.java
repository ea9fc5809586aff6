package com.company.office365.sharepoint.error.handler;

import com.company.core.error.handler.ErrorHandlingProvider;

import java.util.function.Supplier;

/**
 * Provides an logic for handling an error obtained from SharePoint
 */
public interface SharePointErrorHandlingProvider extends ErrorHandlingProvider {

    /**
     * Ignore "item not found" exceptions from SharePoint Online
     * @param actionLogic Logic to execute
     * @return actionLogic result of type &lt;D&gt;
     * @param <D> Result type
     */
    default <D> D handleErrorIgnoringItemNotFound(Supplier<D> actionLogic) {
        // The error code string selects which SharePoint error is ignored; the cast to D is
        // unchecked at runtime.
        return (D) handleError(actionLogic, "itemNotFound");
    }

    /**
     * Ignore "name already exists" exceptions from SharePoint Online
     * @param actionLogic Logic to execute
     * @return actionLogic result of type &lt;D&gt;
     * @param <D> Result type
     */
    default <D> D handleErrorIgnoringNameAlreadyExists(Supplier<D> actionLogic) {
        // Same pattern, for name conflicts.
        return (D) handleError(actionLogic, "nameAlreadyExists");
    }

}
