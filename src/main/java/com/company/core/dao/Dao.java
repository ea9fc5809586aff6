package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.List;
import java.util.Set;

/**
 * Reads and writes the rows of one Row class in the repository of its session factory.
 * <p>
 * A filter row selects by example: its non-null columns must match (a list value matches any of
 * its values, a Condition any other value). The recursive reads see a point through its chain
 * (the point and its parents): for each object the newest row of the chain, the one with the
 * greatest id, unless that row marks the object deleted. Rows of a class without a status are
 * written in full by every point, so a point sees its own. The script reads run a script of the
 * DAO's script folder with the point's id (PointId), its chain (PointIds) and the given
 * parameters.
 */
public interface Dao<T extends Row> extends SessionFactoryHolder<SessionFactory<?, ?>> {

    DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();

    /**
     * The format of the path of the DAO's scripts, with one %s for the script name.
     */
    String getScriptPath();

    /**
     * A new row of the DAO's class with every column null.
     */
    T getEmptyRow();

    T get(T row);

    /**
     * The first row matching the filter row in the criteria's order, or null.
     */
    T get(T row, DaoCriteria daoCriteria);

    List<T> getRows();

    List<T> getRows(T row);

    List<T> getRows(T row, DaoCriteria daoCriteria);

    List<T> getRecursive(PointRow pointRow, String paramName, String paramValue);

    /**
     * The point's objects whose named column has the value.
     */
    List<T> getRecursive(PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria);

    /**
     * Every object of the point.
     */
    List<T> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria);

    /**
     * The point's objects whose Name holds the text, whatever its case.
     */
    List<T> search(PointRow pointRow, String searchValue);

    /**
     * The point's objects whose filter column has the value and whose search column holds the
     * text, whatever its case.
     */
    List<T> search(PointRow pointRow, String filterName, String filterValue, String searchName, String searchValue);

    List<T> getRowList(String scriptName, PointRow pointRow, DaoCriteria daoCriteria);

    List<T> getRowList(String scriptName, PointRow pointRow, String paramName, String paramValue);

    List<T> getRowList(String scriptName, PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria);

    List<T> getRowList(String scriptName, PointRow pointRow, String paramName1, String paramValue1, String paramName2, String paramValue2);

    /**
     * The rows of the script without repetitions, in their order.
     */
    Set<T> getRowSet(String scriptName, PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria);

    /**
     * The first row of the script, or null.
     */
    T getFirstRow(String scriptName, PointRow pointRow, String paramName, String paramValue);

    void save(T row);

    void save(List<T> rows);

    /**
     * Writes the modify columns of each row on the rows that match it on the filter columns.
     */
    void update(List<T> rows, DaoCriteria daoCriteria);
}
