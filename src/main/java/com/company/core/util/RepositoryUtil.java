package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.StringUtils;

import java.util.Map;
import java.util.Objects;

/**
 * The points a job works with.
 */
public final class RepositoryUtil {

    private static final String SOURCE_SAVEPOINT_KEY = RepositoryUtil.class.getName() + ".sourceSavepoint";
    private static final String PROPERTY_POINT_VERSION = "repository.point.version";

    private RepositoryUtil() {
    }

    /**
     * The point the job reads, deletes or copies: the one set for the session, by default the
     * point the request names.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        PointRow pointRow = (PointRow) sessionFactory.peekCachedValue(SOURCE_SAVEPOINT_KEY);
        if (Objects.isNull(pointRow)) {
            String pointId = sessionFactory.getRequest().getPointId();
            if (StringUtils.isEmpty(pointId)) {
                throw CommonException.build("The request names no recovery point");
            }
            pointRow = sessionFactory.getDaoFactory().getPointDao().get(pointId);
            if (Objects.isNull(pointRow)) {
                throw CommonException.build("Recovery point \"%s\" is not found in repository \"%s\"", pointId,
                        sessionFactory.getRequest().getRepository());
            }
            sessionFactory.putCachedValue(SOURCE_SAVEPOINT_KEY, pointRow);
        }
        return pointRow;
    }

    /**
     * Makes the point the one the session works on, as when a backup hands its failed point to the
     * delete handler.
     */
    public static void setSourceSavepoint(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        sessionFactory.putCachedValue(SOURCE_SAVEPOINT_KEY, pointRow);
    }

    /**
     * The version of the program written on the points it makes.
     */
    public static String getPointVersion() {
        return ApplicationContextProvider.getRequiredProperty(PROPERTY_POINT_VERSION);
    }

    /**
     * A new attribute of the point, not saved yet.
     */
    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             AttributeCode attributeCode, long value) {
        PointAttributeRow pointAttributeRow = new PointAttributeRow();
        pointAttributeRow.generateId(sessionFactory);
        pointAttributeRow.setPointId(pointRow.getId());
        pointAttributeRow.setCode(attributeCode);
        pointAttributeRow.setLongValue(value);
        return pointAttributeRow;
    }

    /**
     * Prepares, on this thread, the comparison of the new point with the previous one in the scope
     * of the master external ids (column name to value); the previous point is by default the new
     * point's parent, and without one nothing is compared.
     */
    public static <R extends Row> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                              PointRow previousPointRow, IncrementalBackupDao<R> dao,
                                                              Map<String, String> masterExternalIds) {
        PointRow previous = previousPointRow;
        if (Objects.isNull(previous) && pointRow.hasValue(PointRow.PARENT_ID_INDEX)) {
            previous = sessionFactory.getDaoFactory().getPointDao().get(pointRow.getParentId());
        }
        dao.prepareTempLastSavepoint(pointRow, previous, masterExternalIds);
    }
}
