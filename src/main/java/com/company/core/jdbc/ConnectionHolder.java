package com.company.core.jdbc;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.ClassUtils;

/**
 * The database of each repository folder: an embedded H2 file in the folder that the session's
 * request names, opened once per folder in this process and shared by all its jobs. On opening,
 * the tables of every Row class found under the configured packages are created when missing, so
 * that scripts joining several tables find them all; tables of other Row classes are created the
 * first time a DAO uses them.
 */
public final class ConnectionHolder {

    private static final String PROPERTY_DATABASE_NAME = "repository.database.name";
    private static final String PROPERTY_MAX_CONNECTIONS = "repository.database.max.connections";
    private static final String PROPERTY_ROW_PACKAGES = "repository.row.packages";

    private static final Map<String, Database> DATABASES = new ConcurrentHashMap<>();

    private ConnectionHolder() {
    }

    /**
     * The repository folder of the session's request.
     */
    public static File getRepositoryFolder(SessionFactory<?, ?> sessionFactory) {
        String repository = sessionFactory.getRequest().getRepository();
        if (StringUtils.isEmpty(repository)) {
            throw CommonException.build("The request names no repository");
        }
        return new File(repository).getAbsoluteFile();
    }

    public static NamedParameterJdbcTemplate getTemplate(SessionFactory<?, ?> sessionFactory) {
        return getDatabase(sessionFactory).template;
    }

    /**
     * Creates the table of the row's class in the session's repository unless this process has
     * done it already.
     */
    public static void ensureTable(SessionFactory<?, ?> sessionFactory, Row row) {
        ensureTable(sessionFactory, row.getTableName(), () -> RowUtils.createTable(row));
    }

    /**
     * Runs the statements that create the named table once per repository and process; other
     * threads needing the table wait until they have run.
     */
    public static void ensureTable(SessionFactory<?, ?> sessionFactory, String tableName, Supplier<List<String>> statements) {
        getDatabase(sessionFactory).ensureTable(tableName, statements);
    }

    private static Database getDatabase(SessionFactory<?, ?> sessionFactory) {
        File folder = getRepositoryFolder(sessionFactory);
        Database database = DATABASES.computeIfAbsent(folder.getPath(), path -> new Database(folder));
        if (!database.rowTablesCreated) {
            database.createRowTables(sessionFactory);
        }
        return database;
    }

    private static final class Database {

        private final NamedParameterJdbcTemplate template;
        private final Map<String, Boolean> tables = new ConcurrentHashMap<>();
        private volatile boolean rowTablesCreated;

        private Database(File folder) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw CommonException.build("Cannot create the repository folder \"%s\"", folder);
            }
            String url = "jdbc:h2:file:" + new File(folder, ApplicationContextProvider.getRequiredProperty(PROPERTY_DATABASE_NAME)).getPath();
            JdbcConnectionPool pool = JdbcConnectionPool.create(url, "", "");
            pool.setMaxConnections(ApplicationContextProvider.getIntProperty(PROPERTY_MAX_CONNECTIONS));
            template = new NamedParameterJdbcTemplate(pool);
        }

        private void ensureTable(String tableName, Supplier<List<String>> statements) {
            tables.computeIfAbsent(tableName, name -> {
                statements.get().forEach(statement -> template.getJdbcTemplate().execute(statement));
                return true;
            });
        }

        private synchronized void createRowTables(SessionFactory<?, ?> sessionFactory) {
            if (rowTablesCreated) {
                return;
            }
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return beanDefinition.getMetadata().isConcrete() && beanDefinition.getMetadata().isIndependent();
                }
            };
            scanner.addIncludeFilter(new AssignableTypeFilter(Row.class));
            for (String rowPackage : ApplicationContextProvider.getStringEnvironmentProperties(PROPERTY_ROW_PACKAGES)) {
                for (BeanDefinition beanDefinition : scanner.findCandidateComponents(rowPackage)) {
                    Class<?> rowClass = ClassUtils.resolveClassName(beanDefinition.getBeanClassName(), ConnectionHolder.class.getClassLoader());
                    if (Modifier.isPublic(rowClass.getModifiers()) && ClassUtils.hasConstructor(rowClass)) {
                        ensureTable(RowUtils.newRow(rowClass.asSubclass(Row.class)));
                    } else {
                        sessionFactory.debug("Row class \"{}\" has no public constructor without arguments, its table is made on use", rowClass.getName());
                    }
                }
            }
            rowTablesCreated = true;
        }

        private void ensureTable(Row row) {
            ensureTable(row.getTableName(), () -> RowUtils.createTable(row));
        }
    }
}
