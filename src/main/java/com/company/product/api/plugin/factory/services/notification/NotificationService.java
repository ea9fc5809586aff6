package com.company.product.api.plugin.factory.services.notification;

/**
 * Notifications a job reports to its user.
 */
public interface NotificationService {

    /**
     * The warnings a job reports: error276 an attachment whose content can't be read, error328 a
     * list column that no longer exists, error390 list item fields that could not be read or
     * restored.
     */
    enum ID {
        error276,
        error328,
        error390
    }
}
