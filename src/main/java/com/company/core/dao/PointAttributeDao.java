package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

/**
 * The attributes of the points.
 */
public class PointAttributeDao extends AbstractDao<PointAttributeRow> {

    public PointAttributeDao() {
        super(null);
    }
}
