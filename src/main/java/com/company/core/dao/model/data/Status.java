package com.company.core.dao.model.data;

/**
 * The state of an object in the point a row belongs to: new (or unchanged), changed since the
 * previous point, or deleted in this point. A DELETE row hides the older rows of its object from
 * the point and its children.
 */
public enum Status {
    ACTIVE,
    MODIFY,
    DELETE
}
