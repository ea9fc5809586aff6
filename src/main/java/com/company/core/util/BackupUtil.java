package com.company.core.util;

import com.company.core.data.SessionFactory;

/**
 * What kind of backup a job makes.
 */
public final class BackupUtil {

    private BackupUtil() {
    }

    /**
     * Whether the job makes a synthetic point, one the repository assembles from earlier points.
     * A local repository has no such points.
     */
    public static boolean isSyntheticType(SessionFactory<?, ?> sessionFactory) {
        return false;
    }
}
