package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL text helpers: the scripts that the DAOs keep as class path resources, and identifier
 * quoting.
 */
public final class SqlUtils {

    private static final char STATEMENT_END = ';';
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    private SqlUtils() {
    }

    /**
     * The text of a script: the script path is a format with one %s for the script name, so
     * "com/x/list/%s" and "select.sql" give the resource com/x/list/select.sql. Scripts are read
     * once.
     */
    public static String loadScript(String scriptPath, String scriptName) {
        String resource = String.format(scriptPath, scriptName);
        return SCRIPTS.computeIfAbsent(resource, SqlUtils::readScript);
    }

    private static String readScript(String resource) {
        try (InputStream is = SqlUtils.class.getClassLoader().getResourceAsStream(resource)) {
            if (Objects.isNull(is)) {
                throw CommonException.build("SQL script \"%s\" is not found", resource);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * A quoted identifier, so table and column names keep their case and may be reserved words
     * such as Order or Value.
     */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * The statement without its trailing blanks and statement end, so that it can run as it is or
     * be nested in another statement.
     */
    public static String removeStatementEnd(String sql) {
        String result = sql.trim();
        while (!result.isEmpty() && result.charAt(result.length() - 1) == STATEMENT_END) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    public static String addStatementEnd(String sql) {
        return sql + STATEMENT_END;
    }
}
