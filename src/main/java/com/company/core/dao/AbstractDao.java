/*
 * Implements reads and writes for one Row class, resolved from the subclass's type argument,
 * through a template that ensures the table first. Recursive reads see a point through its chain
 * of parent ids: for each object they take the row with the greatest internal id among the chain's
 * rows and drop it when its status is DELETE. Script reads run named SQL files under scriptPath
 * with the point id and chain bound. For incremental backups, prepareTempLastSavepoint copies the
 * previous point's live rows into a temp table under a per-thread scope id,
 * deleteTempLastSavepoint removes the row ids it is given, and markDeleted writes what is left as
 * DELETE rows of the new point.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.ConnectionHolder;
import com.company.core.jdbc.TransactionalProvider;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.ResolvableType;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * The DAO of one Row class (the type argument of the subclass) over the H2 database of the session
 * factory's repository, see Dao and IncrementalBackupDao. An object's identity in the recursive
 * reads is its external id, with its reference external id when the row has one and the columns
 * the read is scoped by.
 */
public class AbstractDao<T extends Row> implements IncrementalBackupDao<T> {

    /**
     * Parameter names bound into the SQL built below. Scope maps use their column names as
     * parameter names too, so a scope column named like one of these would be overwritten by the
     * value added after it.
     */
    private static final String PARAM_POINT_ID = "PointId";
    private static final String PARAM_POINT_IDS = "PointIds";
    private static final String PARAM_DELETED_STATUS = "DeletedStatus";
    private static final String PARAM_SEARCH_VALUE = "SearchValue";
    private static final String PARAM_SCOPE_ID = "ScopeId";
    private static final String PARAM_EXTERNAL_IDS = "ExternalIds";
    private static final String PARAM_ROW_IDS = "RowIds";
    private static final String NAME_COLUMN_NAME = "Name";
    private static final String SCRIPT_ROWS_ALIAS = "ScriptRows";

    /**
     * One table serves every DAO of the repository; its rows are told apart by ScopeId, one per
     * prepared savepoint, and RowId holds an internal id of a row of the DAO's own table.
     */
    private static final String TEMP_TABLE_NAME = "TempLastSavepoints";
    private static final String TEMP_SCOPE_ID_COLUMN_NAME = "ScopeId";
    private static final String TEMP_ROW_ID_COLUMN_NAME = "RowId";
    private static final String TEMP_EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    /**
     * Read by getDeleted as a required int, so a missing setting fails there.
     */
    private static final String PROPERTY_DELETED_BATCH_SIZE = "repository.deleted.batch.size";

    private final String scriptPath;
    private final Class<T> rowClass;
    /**
     * Each thread holds at most one savepoint of this DAO at a time; preparing a new one finishes
     * the previous one.
     */
    private final ThreadLocal<TempLastSavepoint> tempLastSavepoint = new ThreadLocal<>();
    /**
     * Set after construction; every query dereferences it, so it has to be set before the first
     * read or write.
     */
    private SessionFactory<?, ?> sessionFactory;

    @SuppressWarnings("unchecked")
    public AbstractDao(String scriptPath) {
        this.scriptPath = scriptPath;
        // Resolves T from the concrete subclass, so a subclass has to fix the argument, e.g.
        // extends AbstractDao<SomeRow>; if it cannot be resolved, rowClass is null.
        this.rowClass = (Class<T>) ResolvableType.forClass(getClass()).as(AbstractDao.class).getGeneric(0).resolve();
    }

    @Override
    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public String getScriptPath() {
        return scriptPath;
    }

    @Override
    public T getEmptyRow() {
        return RowUtils.newRow(rowClass);
    }

    /**
     * The template of the repository, with the DAO's table created.
     */
    protected NamedParameterJdbcTemplate getTemplate() {
        ConnectionHolder.ensureTable(sessionFactory, getEmptyRow());
        return ConnectionHolder.getTemplate(sessionFactory);
    }

    /**
     * The ids of the point and of its parents.
     */
    protected List<String> getPointIds(PointRow pointRow) {
        // Bound as PointIds in the recursive and script reads; the IN conditions built here do not
        // depend on its order.
        return sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
    }

    @Override
    public T get(T row) {
        return get(row, EMPTY_CRITERIA);
    }

    @Override
    public T get(T row, DaoCriteria daoCriteria) {
        // Reads every matching row and keeps the first, so the criteria's order decides which;
        // null when nothing matches.
        return getRows(row, daoCriteria).stream().findFirst().orElse(null);
    }

    @Override
    public List<T> getRows() {
        return getRows(getEmptyRow());
    }

    @Override
    public List<T> getRows(T row) {
        return getRows(row, EMPTY_CRITERIA);
    }

    @Override
    public List<T> getRows(T row, DaoCriteria daoCriteria) {
        return getTemplate().query(SqlUtils.removeStatementEnd(RowUtils.createSelect(row, daoCriteria)),
                RowUtils.mapSqlParameters(row), RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<T> getRecursive(PointRow pointRow, String paramName, String paramValue) {
        return getRecursive(pointRow, paramName, paramValue, EMPTY_CRITERIA);
    }

    @Override
    public List<T> getRecursive(PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria) {
        // paramName is both the scoped column and the name its value is bound under.
        return queryRecursive(pointRow, scope(paramName, paramValue), null, null, daoCriteria);
    }

    @Override
    public List<T> getRecursiveFull(PointRow pointRow, DaoCriteria daoCriteria) {
        // With no scope, every object of the chain is returned.
        return queryRecursive(pointRow, Collections.emptyMap(), null, null, daoCriteria);
    }

    @Override
    public List<T> search(PointRow pointRow, String searchValue) {
        // A case-insensitive substring match on the Name column over all objects of the chain.
        return queryRecursive(pointRow, Collections.emptyMap(), NAME_COLUMN_NAME, searchValue, EMPTY_CRITERIA);
    }

    @Override
    public List<T> search(PointRow pointRow, String filterName, String filterValue, String searchName, String searchValue) {
        return queryRecursive(pointRow, scope(filterName, filterValue), searchName, searchValue, EMPTY_CRITERIA);
    }

    private static Map<String, Object> scope(String paramName, Object paramValue) {
        // The LinkedHashMap keeps insertion order, which fixes the order of the AND terms and of
        // the GROUP BY columns built from the scope.
        Map<String, Object> scope = new LinkedHashMap<>();
        scope.put(paramName, paramValue);
        return scope;
    }

    private List<T> queryRecursive(PointRow pointRow, Map<String, Object> scope, String searchName, String searchValue,
                                   DaoCriteria daoCriteria) {
        T row = getEmptyRow();
        // Scope values are bound under their column names, matching the :column placeholders of
        // createScopeCondition.
        MapSqlParameterSource params = new MapSqlParameterSource(scope);
        StringBuilder sql = new StringBuilder("SELECT ").append(columns(row)).append(" FROM ").append(table(row))
                .append(" WHERE ").append(createPointCondition(row, pointRow, scope, params));
        if (Objects.nonNull(searchName)) {
            // In the Java source, '\\' is the SQL literal '\', the escape character that
            // escapeLike inserts. Both sides are lowercased, so case is ignored; e.g. the search
            // 50%_a becomes the pattern %50\%\_a% and matches names containing that text
            // literally.
            sql.append(" AND LOWER(").append(SqlUtils.quote(searchName)).append(") LIKE :").append(PARAM_SEARCH_VALUE).append(" ESCAPE '\\'");
            params.addValue(PARAM_SEARCH_VALUE, "%" + escapeLike(StringUtils.lowerCase(searchValue)) + "%");
        }
        // Ordering comes before paging; without order columns the primary key orders the rows, so
        // the pages follow the key.
        sql.append(createOrder(row, daoCriteria)).append(RowUtils.createPaging(daoCriteria));
        return getTemplate().query(sql.toString(), params, RowUtils.createMapper(row));
    }

    /**
     * The rows the point sees in the scope: the newest row of each object of its chain unless it
     * marks the object deleted, or, for a class without a status, the point's own rows.
     */
    private String createPointCondition(T row, PointRow pointRow, Map<String, Object> scope, MapSqlParameterSource params) {
        // A class with a status column keeps versions across the chain; a class without one is
        // read only from the point itself.
        String statusColumn = RowUtils.getColumnName(row, IndexDefinition.STATUS);
        if (Objects.isNull(statusColumn)) {
            params.addValue(PARAM_POINT_ID, pointRow.getId());
            // E.g. the scope {OwnerId=7} gives: point column = :PointId AND OwnerId = :OwnerId.
            return join(SqlUtils.quote(getPointColumn(row)) + " = :" + PARAM_POINT_ID, createScopeCondition(scope));
        }
        params.addValue(PARAM_POINT_IDS, getPointIds(pointRow));
        params.addValue(PARAM_DELETED_STATUS, Status.DELETE.name());
        // The status is tested only after the newest row is picked, so an object whose latest row
        // is DELETE disappears instead of falling back to an older live row.
        return createNewestRowCondition(row, scope) + " AND " + SqlUtils.quote(statusColumn) + " <> :" + PARAM_DELETED_STATUS;
    }

    /**
     * "Id IN (the greatest id of each object among the rows of the points PointIds in the
     * scope)".
     */
    private String createNewestRowCondition(T row, Map<String, Object> scope) {
        String idColumn = SqlUtils.quote(RowUtils.getColumnName(row, IndexDefinition.INTERNAL_ID));
        // An object's identity is the scope columns, then the reference external id if there is
        // one, then the external id. Grouping by the scope columns changes nothing, since the
        // WHERE fixes each of them to one value.
        Set<String> identity = new LinkedHashSet<>(scope.keySet());
        String referenceColumn = RowUtils.getColumnName(row, IndexDefinition.REFERENCE_EXTERNAL_ID);
        if (Objects.nonNull(referenceColumn)) {
            identity.add(referenceColumn);
        }
        String externalIdColumn = RowUtils.getColumnName(row, IndexDefinition.EXTERNAL_ID);
        if (Objects.isNull(externalIdColumn)) {
            // Without an external id an object has no identity, so both recursive reads and
            // prepareTempLastSavepoint fail for such a class.
            throw CommonException.unsupported("recursive reads of rows without an external id (" + row.getTableName() + ")");
        }
        identity.add(externalIdColumn);
        // Per object, MAX picks the greatest id in the id column's own ordering, so a point sees
        // an object's latest version only if newer rows have greater ids than older ones.
        return idColumn + " IN (SELECT MAX(" + idColumn + ") FROM " + table(row) + " WHERE "
                + join(SqlUtils.quote(getPointColumn(row)) + " IN (:" + PARAM_POINT_IDS + ")", createScopeCondition(scope))
                + " GROUP BY " + identity.stream().map(SqlUtils::quote).collect(Collectors.joining(", ")) + ")";
    }

    private static String createScopeCondition(Map<String, Object> scope) {
        // An empty scope gives an empty string, which join then leaves out.
        return scope.keySet().stream().map(column -> SqlUtils.quote(column) + " = :" + column).collect(Collectors.joining(" AND "));
    }

    private static String join(String condition, String otherCondition) {
        return otherCondition.isEmpty() ? condition : condition + " AND " + otherCondition;
    }

    private static String escapeLike(String value) {
        // Backslashes are doubled first, so the backslashes added before % and _ are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * ORDER BY the criteria's order columns, by default the primary key.
     */
    private static String createOrder(Row row, DaoCriteria daoCriteria) {
        // Order columns that are present but empty win over the primary key and give no ORDER BY;
        // a class with no primary indexes gets none either.
        String[] orderColumns = Objects.nonNull(daoCriteria.getOrderColumns()) ? daoCriteria.getOrderColumns()
                : RowUtils.buildColumns(row, row.getPrimaryIndexes());
        if (orderColumns.length == 0) {
            return "";
        }
        // One direction applies to every column, e.g. columns [A, B] with DESC give ORDER BY A
        // DESC, B DESC, each name quoted.
        String order = " " + daoCriteria.getOrder().name();
        return " ORDER BY " + Arrays.stream(orderColumns).map(column -> SqlUtils.quote(column) + order)
                .collect(Collectors.joining(", "));
    }

    private static String getPointColumn(Row row) {
        String pointColumn = RowUtils.getColumnName(row, IndexDefinition.POINT_ID);
        if (Objects.isNull(pointColumn)) {
            throw CommonException.unsupported("point reads of rows without a point id (" + row.getTableName() + ")");
        }
        return pointColumn;
    }

    private static String table(Row row) {
        return SqlUtils.quote(row.getTableName());
    }

    private static String columns(Row row) {
        return Arrays.stream(row.getColumnNames()).map(SqlUtils::quote).collect(Collectors.joining(", "));
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, DaoCriteria daoCriteria) {
        return queryScript(scriptName, pointRow, new LinkedHashMap<>(), daoCriteria);
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, String paramName, String paramValue) {
        return queryScript(scriptName, pointRow, scope(paramName, paramValue), EMPTY_CRITERIA);
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria) {
        return queryScript(scriptName, pointRow, scope(paramName, paramValue), daoCriteria);
    }

    @Override
    public List<T> getRowList(String scriptName, PointRow pointRow, String paramName1, String paramValue1, String paramName2,
                              String paramValue2) {
        // scope returns a mutable map, so the second pair can be added; a second name equal to the
        // first overwrites the first value.
        Map<String, Object> params = scope(paramName1, paramValue1);
        params.put(paramName2, paramValue2);
        return queryScript(scriptName, pointRow, params, EMPTY_CRITERIA);
    }

    @Override
    public Set<T> getRowSet(String scriptName, PointRow pointRow, String paramName, String paramValue, DaoCriteria daoCriteria) {
        // The LinkedHashSet keeps the script's order and drops rows that Row's equals treats as
        // duplicates.
        return new LinkedHashSet<>(getRowList(scriptName, pointRow, paramName, paramValue, daoCriteria));
    }

    @Override
    public T getFirstRow(String scriptName, PointRow pointRow, String paramName, String paramValue) {
        return getRowList(scriptName, pointRow, paramName, paramValue).stream().findFirst().orElse(null);
    }

    /**
     * Runs the script with the point's id and chain and the given parameters. Order columns or
     * paging in the criteria apply to the script's rows (ordered by the primary key when paged
     * without order columns).
     */
    private List<T> queryScript(String scriptName, PointRow pointRow, Map<String, Object> values, DaoCriteria daoCriteria) {
        T row = getEmptyRow();
        MapSqlParameterSource params = new MapSqlParameterSource(values);
        // PointId and PointIds are bound for every script, used or not, and overwrite any given
        // value with the same name.
        params.addValue(PARAM_POINT_ID, pointRow.getId());
        params.addValue(PARAM_POINT_IDS, getPointIds(pointRow));
        // The statement end is removed so the script can be wrapped as a subquery below.
        String sql = SqlUtils.removeStatementEnd(SqlUtils.loadScript(scriptPath, scriptName));
        String paging = RowUtils.createPaging(daoCriteria);
        // The script is wrapped only when order columns or paging are asked for; otherwise its own
        // ORDER BY stands. In the wrapped form the order columns refer to the script's result
        // columns.
        if (Objects.nonNull(daoCriteria.getOrderColumns()) || !paging.isEmpty()) {
            sql = "SELECT * FROM (" + sql + ") AS " + SqlUtils.quote(SCRIPT_ROWS_ALIAS) + createOrder(row, daoCriteria) + paging;
        }
        return getTemplate().query(sql, params, RowUtils.createMapper(row));
    }

    @Override
    public void save(T row) {
        save(Collections.singletonList(row));
    }

    @Override
    public void save(List<T> rows) {
        // An empty list returns before getTemplate, so neither a table is ensured nor a batch run.
        if (rows.isEmpty()) {
            return;
        }
        // The insert is built from the first row only and reused with each row's parameters, so
        // all rows need that row's column layout.
        getTemplate().batchUpdate(RowUtils.createInsert(rows.get(0)), toParameters(rows));
    }

    @Override
    public void update(List<T> rows, DaoCriteria daoCriteria) {
        if (rows.isEmpty()) {
            return;
        }
        // As in save, the statement comes from the first row, shaped by the criteria, and runs
        // once per row.
        getTemplate().batchUpdate(RowUtils.createUpdate(rows.get(0), daoCriteria), toParameters(rows));
    }

    private static SqlParameterSource[] toParameters(List<? extends Row> rows) {
        return rows.stream().map(RowUtils::mapAllSqlParameters).toArray(SqlParameterSource[]::new);
    }

    @Override
    public void prepareTempLastSavepoint(PointRow pointRow, PointRow previousPointRow, Map<String, String> masterExternalIds) {
        // Finishes this thread's earlier savepoint and deletes its temp rows, keeping at most one
        // live scope per thread.
        finishTempLastSavepoint(tempLastSavepoint.get());
        TempLastSavepoint savepoint = new TempLastSavepoint(pointRow);
        tempLastSavepoint.set(savepoint);
        // The onFinish callback also finishes this savepoint when markDeleted is never reached.
        // Finishing twice does no harm: the second DELETE finds no rows, and the ThreadLocal check
        // leaves any newer savepoint alone.
        TransactionalProvider.onFinish(() -> finishTempLastSavepoint(savepoint));
        // With no previous point the scope stays empty, so getDeleted finds nothing and
        // markDeleted writes no DELETE rows.
        if (Objects.isNull(previousPointRow)) {
            return;
        }
        T row = getEmptyRow();
        Map<String, Object> scope = new LinkedHashMap<>();
        // Master external ids narrow the copy to one parent's objects; each key serves as both a
        // column name and a parameter name.
        if (Objects.nonNull(masterExternalIds)) {
            scope.putAll(masterExternalIds);
        }
        MapSqlParameterSource params = new MapSqlParameterSource(scope);
        params.addValue(PARAM_SCOPE_ID, savepoint.scopeId);
        params.addValue(PARAM_POINT_IDS, getPointIds(previousPointRow));
        params.addValue(PARAM_DELETED_STATUS, Status.DELETE.name());
        // For each object that is live at the previous point, copies the id and external id of its
        // newest row under the new scope id; an object whose newest row is already DELETE is not
        // copied, so it is not marked deleted a second time.
        String sql = "INSERT INTO " + SqlUtils.quote(TEMP_TABLE_NAME) + " (" + tempColumns() + ") SELECT :" + PARAM_SCOPE_ID + ", "
                + SqlUtils.quote(RowUtils.getColumnName(row, IndexDefinition.INTERNAL_ID)) + ", "
                + SqlUtils.quote(RowUtils.getColumnName(row, IndexDefinition.EXTERNAL_ID)) + " FROM " + table(row)
                + " WHERE " + createNewestRowCondition(row, scope) + " AND "
                + SqlUtils.quote(RowUtils.getColumnName(row, IndexDefinition.STATUS)) + " <> :" + PARAM_DELETED_STATUS;
        // The count is the number of rows copied into the scope.
        int count = getTempTemplate().update(sql, params);
        sessionFactory.debug("{} \"{}\"-rows of the previous point {} are compared with point {}",
                count, rowClass.getSimpleName(), previousPointRow.getId(), pointRow.getId());
    }

    @Override
    public List<T> getTempLastSavepoint(List<String> externalIds) {
        TempLastSavepoint savepoint = tempLastSavepoint.get();
        // Without a savepoint or ids there is nothing to look up, and the result is a new mutable
        // list.
        if (Objects.isNull(savepoint) || externalIds.isEmpty()) {
            return new ArrayList<>();
        }
        MapSqlParameterSource params = new MapSqlParameterSource(PARAM_SCOPE_ID, savepoint.scopeId)
                .addValue(PARAM_EXTERNAL_IDS, externalIds);
        // Returns the full rows of the DAO's table, not the temp rows, so the previous versions
        // can be compared by external id.
        return queryTempRows(SqlUtils.quote(TEMP_EXTERNAL_ID_COLUMN_NAME) + " IN (:" + PARAM_EXTERNAL_IDS + ")", params);
    }

    @Override
    public void deleteTempLastSavepoint(List<String> ids) {
        TempLastSavepoint savepoint = tempLastSavepoint.get();
        if (Objects.isNull(savepoint) || ids.isEmpty()) {
            return;
        }
        // Deletes the given internal ids from this scope only; the rows of other scopes, such as
        // other threads' savepoints, stay untouched.
        getTempTemplate().update("DELETE FROM " + SqlUtils.quote(TEMP_TABLE_NAME) + " WHERE " + scopeCondition()
                        + " AND " + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + " IN (:" + PARAM_ROW_IDS + ")",
                new MapSqlParameterSource(PARAM_SCOPE_ID, savepoint.scopeId).addValue(PARAM_ROW_IDS, ids));
    }

    @Override
    public List<T> getDeleted() {
        TempLastSavepoint savepoint = tempLastSavepoint.get();
        if (Objects.isNull(savepoint)) {
            return new ArrayList<>();
        }
        // Read on every call; a missing setting throws here.
        long batchSize = ApplicationContextProvider.getIntProperty(PROPERTY_DELETED_BATCH_SIZE);
        // 1 = 1 gives the AND in queryTempRows a condition to precede the ORDER BY. Each call
        // returns the first batch by RowId, so a batch has to be removed from the temp table
        // before the next call or the same rows come back; e.g. 1200 leftover rows with a batch
        // size of 500 take rounds of 500, 500 and 200.
        return queryTempRows("1 = 1 ORDER BY " + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + " FETCH NEXT " + batchSize + " ROWS ONLY",
                new MapSqlParameterSource(PARAM_SCOPE_ID, savepoint.scopeId));
    }

    @Override
    public void saveTotal(List<T> rows) {
        // markDeleted writes through saveTotal, so a subclass overriding it changes how the DELETE
        // rows are stored.
        save(rows);
    }

    @Override
    public void markDeleted() {
        TempLastSavepoint savepoint = tempLastSavepoint.get();
        if (Objects.isNull(savepoint)) {
            return;
        }
        // Each round removes its batch from the temp table before writing, so the next getDeleted
        // returns the next batch, and the loop ends when the scope is empty.
        for (List<T> rows = getDeleted(); !rows.isEmpty(); rows = getDeleted()) {
            deleteTempLastSavepoint(rows.stream().map(row -> row.getStringColumnValue(IndexDefinition.INTERNAL_ID)).collect(Collectors.toList()));
            for (T row : rows) {
                // The rows just read are reused as new DELETE rows of the new point: each gets a
                // new id, the new point id and the DELETE status, and keeps its other values.
                row.generateId(sessionFactory);
                row.setColumnValue(IndexDefinition.POINT_ID, savepoint.pointRow.getId());
                row.setColumnValue(IndexDefinition.STATUS, Status.DELETE);
            }
            saveTotal(rows);
        }
        // Clears the ThreadLocal and deletes anything left in the scope.
        finishTempLastSavepoint(savepoint);
    }

    // The rows of the DAO's table whose ids are in this thread's temporary last savepoint and meet
    // the condition on the temporary rows.
    private List<T> queryTempRows(String tempCondition, MapSqlParameterSource params) {
        T row = getEmptyRow();
        String idColumn = SqlUtils.quote(RowUtils.getColumnName(row, IndexDefinition.INTERNAL_ID));
        // The temp table only selects which rows of the DAO's table are returned; an ORDER BY or
        // FETCH carried in the condition acts inside the subquery.
        String sql = "SELECT " + columns(row) + " FROM " + table(row) + " WHERE " + idColumn + " IN (SELECT "
                + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + " FROM " + SqlUtils.quote(TEMP_TABLE_NAME) + " WHERE " + scopeCondition()
                + " AND " + tempCondition + ") ORDER BY " + idColumn;
        return getTempTemplate().query(sql, params, RowUtils.createMapper(row));
    }

    private void finishTempLastSavepoint(TempLastSavepoint savepoint) {
        if (Objects.isNull(savepoint)) {
            return;
        }
        // The ThreadLocal is cleared only while it still holds this savepoint, so a late callback
        // for an old savepoint leaves a newer one in place.
        if (tempLastSavepoint.get() == savepoint) {
            tempLastSavepoint.remove();
        }
        getTempTemplate().update("DELETE FROM " + SqlUtils.quote(TEMP_TABLE_NAME) + " WHERE " + scopeCondition(),
                new MapSqlParameterSource(PARAM_SCOPE_ID, savepoint.scopeId));
    }

    /**
     * The template with the DAO's table and the table of the temporary last savepoints created;
     * the latter is emptied when first used in this process, since what it held belonged to runs
     * that have ended.
     */
    private NamedParameterJdbcTemplate getTempTemplate() {
        // The temp table has no link to the DAO's table, so getTemplate is then called to ensure
        // that table as well.
        ConnectionHolder.ensureTable(sessionFactory, TEMP_TABLE_NAME, () -> List.of(
                "CREATE TABLE IF NOT EXISTS " + SqlUtils.quote(TEMP_TABLE_NAME) + " (" + SqlUtils.quote(TEMP_SCOPE_ID_COLUMN_NAME)
                        + " VARCHAR NOT NULL, " + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + " VARCHAR NOT NULL, "
                        + SqlUtils.quote(TEMP_EXTERNAL_ID_COLUMN_NAME) + " VARCHAR, PRIMARY KEY (" + SqlUtils.quote(TEMP_SCOPE_ID_COLUMN_NAME)
                        + ", " + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + "))",
                "CREATE INDEX IF NOT EXISTS " + SqlUtils.quote(TEMP_TABLE_NAME + "_" + TEMP_EXTERNAL_ID_COLUMN_NAME) + " ON "
                        + SqlUtils.quote(TEMP_TABLE_NAME) + " (" + SqlUtils.quote(TEMP_SCOPE_ID_COLUMN_NAME) + ", "
                        + SqlUtils.quote(TEMP_EXTERNAL_ID_COLUMN_NAME) + ")",
                "DELETE FROM " + SqlUtils.quote(TEMP_TABLE_NAME)));
        return getTemplate();
    }

    private static String tempColumns() {
        return SqlUtils.quote(TEMP_SCOPE_ID_COLUMN_NAME) + ", " + SqlUtils.quote(TEMP_ROW_ID_COLUMN_NAME) + ", "
                + SqlUtils.quote(TEMP_EXTERNAL_ID_COLUMN_NAME);
    }

    private static String scopeCondition() {
        return SqlUtils.quote(TEMP_SCOPE_ID_COLUMN_NAME) + " = :" + PARAM_SCOPE_ID;
    }

    /**
     * The temporary last savepoint of one scope: its key in the table and the new point.
     */
    private static final class TempLastSavepoint {

        /**
         * A new id per savepoint from StringUtils.uuid, so the savepoints of different threads and
         * DAOs share the table without mixing rows.
         */
        private final String scopeId = StringUtils.uuid();
        private final PointRow pointRow;

        private TempLastSavepoint(PointRow pointRow) {
            this.pointRow = pointRow;
        }
    }
}
