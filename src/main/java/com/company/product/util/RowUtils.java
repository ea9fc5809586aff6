package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.ClassUtils;

/**
 * Row helpers: the SQL that reads and writes rows of a Row class (built from its table and column
 * metadata, with the column names as parameter names), the mapping of result sets to rows,
 * checksums of row values, and the vids ("TYPE:id") that name rows in paths.
 */
public final class RowUtils {

    private static final String VID_SEPARATOR = ":";
    private static final String PATH_SEPARATOR = "/";
    private static final String CHECKSUM_ALGORITHM = "MD5";
    private static final String CHECKSUM_VALUE_SEPARATOR = "\u001f";
    private static final String CHECKSUM_NULL_VALUE = "\u0000";

    private RowUtils() {
    }

    /**
     * The names of the columns at the given positions of the row class; no positions give no
     * columns.
     */
    public static String[] buildColumns(Class<? extends Row> rowClass, int... indexes) {
        return buildColumns(newRow(rowClass), indexes);
    }

    public static String[] buildColumns(Row row, int... indexes) {
        String[] columnNames = row.getColumnNames();
        return Arrays.stream(indexes).mapToObj(index -> columnNames[index]).toArray(String[]::new);
    }

    /**
     * A new empty row of the class, through its constructor without arguments.
     */
    public static <R extends Row> R newRow(Class<R> rowClass) {
        try {
            return rowClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * The position of the named column, or -1 when the row has none.
     */
    public static int getColumnIndex(Row row, String columnName) {
        String[] columnNames = row.getColumnNames();
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name of the column with this common index, or null when the row has none.
     */
    public static String getColumnName(Row row, IndexDefinition indexDefinition) {
        IndexDefinition[] commonIndexes = row.getCommonIndexes();
        for (int i = 0; i < commonIndexes.length; i++) {
            if (commonIndexes[i] == indexDefinition) {
                return row.getColumnNames()[i];
            }
        }
        return null;
    }

    /**
     * A SELECT on the row's table, ending with ";". The selected columns are the out columns, then
     * COUNT of each count column and MAX of each max column; with none of them, every column. The
     * WHERE clause is the one of createWhere. Group columns give GROUP BY; order columns give
     * ORDER BY in the criteria's order, and when they are not set a select without count, max or
     * group columns is ordered by the primary key. A limit and an offset page the rows.
     */
    public static String createSelect(Row row, DaoCriteria criteria) {
        List<String> selected = new ArrayList<>();
        if (Objects.nonNull(criteria.getOutColumns())) {
            selected.addAll(quoteAll(criteria.getOutColumns()));
        }
        boolean aggregated = false;
        if (Objects.nonNull(criteria.getCountColumns())) {
            Arrays.stream(criteria.getCountColumns()).forEach(column -> selected.add("COUNT(" + SqlUtils.quote(column) + ")"));
            aggregated = criteria.getCountColumns().length > 0;
        }
        if (Objects.nonNull(criteria.getMaxColumns())) {
            Arrays.stream(criteria.getMaxColumns()).forEach(column -> selected.add("MAX(" + SqlUtils.quote(column) + ")"));
            aggregated = aggregated || criteria.getMaxColumns().length > 0;
        }
        if (selected.isEmpty()) {
            selected.addAll(quoteAll(row.getColumnNames()));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selected))
                .append(" FROM ").append(SqlUtils.quote(row.getTableName()));
        String where = createWhere(row, criteria.getFilterColumns());
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        boolean grouped = Objects.nonNull(criteria.getGroupColumns()) && criteria.getGroupColumns().length > 0;
        if (grouped) {
            sql.append(" GROUP BY ").append(String.join(", ", quoteAll(criteria.getGroupColumns())));
        }
        String[] orderColumns = Objects.nonNull(criteria.getOrderColumns()) ? criteria.getOrderColumns()
                : aggregated || grouped ? new String[0] : buildColumns(row, row.getPrimaryIndexes());
        if (orderColumns.length > 0) {
            sql.append(" ORDER BY ").append(Arrays.stream(orderColumns)
                    .map(column -> SqlUtils.quote(column) + " " + criteria.getOrder().name())
                    .collect(Collectors.joining(", ")));
        }
        sql.append(createPaging(criteria));
        return SqlUtils.addStatementEnd(sql.toString());
    }

    /**
     * The paging clause of the criteria, empty when it reads every row. The numbers are written
     * into the text, because the statements nesting a select take their parameters from the
     * filter row alone.
     */
    public static String createPaging(DaoCriteria criteria) {
        StringBuilder paging = new StringBuilder();
        if (criteria.getOffset() > 0) {
            paging.append(" OFFSET ").append(criteria.getOffset()).append(" ROWS");
        }
        if (criteria.getLimit() > 0) {
            paging.append(" FETCH NEXT ").append(criteria.getLimit()).append(" ROWS ONLY");
        }
        return paging.toString();
    }

    /**
     * The conditions on the filter columns, joined by AND; without filter columns, every non-null
     * column of the row filters. A list value gives "Col IN (:Col)", a Condition "Col <> :Col",
     * null "Col IS NULL" and any other value "Col = :Col".
     */
    public static String createWhere(Row row, String[] filterColumns) {
        String[] columns = Objects.nonNull(filterColumns) ? filterColumns
                : IntStream.range(0, row.getColumnNames().length).filter(row::hasValue)
                .mapToObj(index -> row.getColumnNames()[index]).toArray(String[]::new);
        return Arrays.stream(columns)
                .map(column -> createCondition(column, row.getGenericColumnValue(getColumnIndex(row, column))))
                .collect(Collectors.joining(" AND "));
    }

    private static String createCondition(String column, Object value) {
        String quoted = SqlUtils.quote(column);
        if (value instanceof Collection) {
            return quoted + " IN (:" + column + ")";
        } else if (value instanceof Condition) {
            return quoted + " <> :" + column;
        } else if (Objects.isNull(value)) {
            return quoted + " IS NULL";
        }
        return quoted + " = :" + column;
    }

    /**
     * An INSERT of every column of the row, with the column names as parameter names.
     */
    public static String createInsert(Row row) {
        return "INSERT INTO " + SqlUtils.quote(row.getTableName()) + " (" + String.join(", ", quoteAll(row.getColumnNames()))
                + ") VALUES (" + Arrays.stream(row.getColumnNames()).map(column -> ":" + column).collect(Collectors.joining(", ")) + ")";
    }

    /**
     * An UPDATE writing the modify columns of the criteria on the rows matching its filter
     * columns (see createWhere), to be run with mapAllSqlParameters of each row.
     */
    public static String createUpdate(Row row, DaoCriteria criteria) {
        return "UPDATE " + SqlUtils.quote(row.getTableName()) + " SET "
                + Arrays.stream(criteria.getModifyColumns()).map(column -> SqlUtils.quote(column) + " = :" + column)
                .collect(Collectors.joining(", "))
                + " WHERE " + createWhere(row, criteria.getFilterColumns());
    }

    /**
     * The statements that create the row's table and its indexes when they do not exist: one
     * column for each of the row's columns with its JDBC type, the primary key, NOT NULL on the
     * not-null columns that hold the row's id or point, a comment naming the common index of each
     * column that has one, and an index on each other id column.
     */
    public static List<String> createTable(Row row) {
        String table = SqlUtils.quote(row.getTableName());
        String[] columnNames = row.getColumnNames();
        IndexDefinition[] commonIndexes = row.getCommonIndexes();
        List<Integer> primaryIndexes = Arrays.stream(row.getPrimaryIndexes()).boxed().collect(Collectors.toList());
        List<Integer> notNullIndexes = Arrays.stream(row.getNotNullIndexes()).boxed().collect(Collectors.toList());
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            boolean notNull = notNullIndexes.contains(i)
                    && (commonIndexes[i] == IndexDefinition.INTERNAL_ID || commonIndexes[i] == IndexDefinition.POINT_ID);
            columns.add(SqlUtils.quote(columnNames[i]) + " " + getSqlType(row.getColumnTypes()[i]) + (notNull ? " NOT NULL" : ""));
        }
        columns.add("PRIMARY KEY (" + String.join(", ", quoteAll(buildColumns(row, row.getPrimaryIndexes()))) + ")");
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", columns) + ")");
        for (int i = 0; i < columnNames.length; i++) {
            if (Objects.nonNull(commonIndexes[i])) {
                statements.add("COMMENT ON COLUMN " + table + "." + SqlUtils.quote(columnNames[i]) + " IS '" + commonIndexes[i].name() + "'");
            }
            boolean leadingKey = !primaryIndexes.isEmpty() && primaryIndexes.get(0) == i;
            if (!leadingKey && columnNames[i].endsWith("Id")) {
                statements.add("CREATE INDEX IF NOT EXISTS " + SqlUtils.quote(row.getTableName() + "_" + columnNames[i])
                        + " ON " + table + " (" + SqlUtils.quote(columnNames[i]) + ")");
            }
        }
        return statements;
    }

    // Enum values are stored by name, so CHAR columns become VARCHAR: a fixed-width CHAR would pad
    // the names.
    private static String getSqlType(JDBCType jdbcType) {
        switch (jdbcType) {
            case CHAR:
            case NCHAR:
            case VARCHAR:
            case NVARCHAR:
            case LONGVARCHAR:
            case LONGNVARCHAR:
                return "VARCHAR";
            case CLOB:
            case NCLOB:
                return "CLOB";
            case BINARY:
            case VARBINARY:
            case LONGVARBINARY:
                return "VARBINARY";
            case BIT:
                return "BOOLEAN";
            default:
                return jdbcType.getName();
        }
    }

    /**
     * A parameter for each non-null column, named as the column: a Condition gives its value, an
     * enum its name and a list the list of its values.
     */
    public static MapSqlParameterSource mapSqlParameters(Row row) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        String[] columnNames = row.getColumnNames();
        for (int i = 0; i < columnNames.length; i++) {
            if (row.hasValue(i)) {
                params.addValue(columnNames[i], toSqlValue(row.getGenericColumnValue(i)));
            }
        }
        return params;
    }

    /**
     * A parameter for every column, nulls included, typed with the column's JDBC type, as an insert
     * or update of the row needs.
     */
    public static MapSqlParameterSource mapAllSqlParameters(Row row) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        String[] columnNames = row.getColumnNames();
        for (int i = 0; i < columnNames.length; i++) {
            params.addValue(columnNames[i], toSqlValue(row.getGenericColumnValue(i)), row.getColumnTypes()[i].getVendorTypeNumber());
        }
        return params;
    }

    /**
     * The value as a statement takes it: the value of a Condition, the name of an enum, a list of
     * such values for a collection.
     */
    public static Object toSqlValue(Object value) {
        if (value instanceof Condition) {
            return toSqlValue(((Condition) value).getValue());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(RowUtils::toSqlValue).collect(Collectors.toList());
        }
        return value;
    }

    /**
     * Maps each result row to a new row of the empty row's class, filling the columns that the
     * result has by name and leaving the others null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Row> RowMapper<T> createMapper(T emptyRow) {
        return (rs, rowNum) -> {
            T row = (T) emptyRow.newInstance();
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                int index = getColumnIndex(row, metaData.getColumnLabel(i));
                if (index >= 0) {
                    row.setColumnValue(index, readValue(rs, i, row.getClasses()[index]));
                }
            }
            return row;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(ResultSet rs, int column, Class<?> type) throws SQLException {
        Class<?> valueClass = ClassUtils.resolvePrimitiveIfNecessary(type);
        if (valueClass == String.class) {
            return rs.getString(column);
        } else if (valueClass.isEnum()) {
            String name = rs.getString(column);
            return Objects.isNull(name) ? null : Enum.valueOf((Class<? extends Enum>) valueClass, name.trim());
        } else if (valueClass == Timestamp.class) {
            return rs.getTimestamp(column);
        }
        return rs.getObject(column, valueClass);
    }

    /**
     * The checksum of the row's values at the given positions.
     */
    public static String checksum(Row row, int[] indexes) {
        return checksum(convertRowToObjectList(row, indexes));
    }

    /**
     * An MD5 of the values in order. Texts, numbers, flags, dates and enums count by their text;
     * other objects by their class and hash code, so objects that are equal give the same
     * checksum.
     */
    public static String checksum(List<Object> objects) {
        String text = objects.stream().map(RowUtils::toChecksumText).collect(Collectors.joining(CHECKSUM_VALUE_SEPARATOR));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(CHECKSUM_ALGORITHM).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw CommonException.build(e);
        }
    }

    private static String toChecksumText(Object value) {
        if (Objects.isNull(value)) {
            return CHECKSUM_NULL_VALUE;
        } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof java.util.Date || value instanceof Enum) {
            return String.valueOf(value);
        }
        return value.getClass().getName() + "#" + value.hashCode();
    }

    /**
     * The row's values at the given positions, in a list the caller may extend.
     */
    public static List<Object> convertRowToObjectList(Row row, int[] indexes) {
        return Arrays.stream(indexes).mapToObj(row::getGenericColumnValue).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The vid of the row: the type name, ":" and the row's internal id.
     */
    public static String getVid(String prefix, Row row) {
        return getVid(prefix, row.getStringColumnValue(IndexDefinition.INTERNAL_ID));
    }

    public static String getVid(String prefix, String id) {
        return prefix + VID_SEPARATOR + id;
    }

    /**
     * The type name of the vid, or null when it has none.
     */
    public static String getVidPrefix(String vid) {
        int separator = vid.indexOf(VID_SEPARATOR);
        return separator >= 0 ? vid.substring(0, separator) : null;
    }

    /**
     * The id of the vid; a text without a type name is an id already.
     */
    public static String getVidId(String vid) {
        int separator = vid.indexOf(VID_SEPARATOR);
        return separator >= 0 ? vid.substring(separator + VID_SEPARATOR.length()) : vid;
    }

    /**
     * The path of ids turned into a path of vids, each made by the given function.
     */
    public static String getVids(Function<String, String> vidFunction, String ids) {
        return StringUtils.joinPath(Arrays.stream(StringUtils.splitPath(ids)).map(vidFunction).collect(Collectors.toList()));
    }

    /**
     * The id of the last vid of the path with the given type name, or null when no vid has it.
     */
    public static String getIdByLastVidPrefix(String path, String prefix) {
        String[] pathItems = StringUtils.splitPath(path);
        for (int i = pathItems.length - 1; i >= 0; i--) {
            if (Objects.equals(getVidPrefix(pathItems[i]), prefix)) {
                return getVidId(pathItems[i]);
            }
        }
        return null;
    }

    /**
     * The path with each vid replaced by its id; separators, a leading one included, stay.
     */
    public static String removeVidPrefixesFromPath(String path) {
        if (Objects.isNull(path)) {
            return null;
        }
        return Arrays.stream(path.split(PATH_SEPARATOR, -1))
                .map(pathItem -> pathItem.isEmpty() ? pathItem : getVidId(pathItem))
                .collect(Collectors.joining(PATH_SEPARATOR));
    }

    private static List<String> quoteAll(String[] columns) {
        return Arrays.stream(columns).map(SqlUtils::quote).collect(Collectors.toList());
    }
}
