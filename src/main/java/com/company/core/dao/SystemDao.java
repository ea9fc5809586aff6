package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.jdbc.ConnectionHolder;
import com.company.product.util.SqlUtils;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Runs SQL of the callers' own (scripts, generated selects) on the session's repository. A
 * statement may end with ";".
 */
public class SystemDao implements SessionFactoryHolder<SessionFactory<?, ?>> {

    private SessionFactory<?, ?> sessionFactory;

    @Override
    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public <T> List<T> query(String sql, SqlParameterSource params, RowMapper<T> rowMapper) {
        return ConnectionHolder.getTemplate(sessionFactory).query(SqlUtils.removeStatementEnd(sql), params, rowMapper);
    }

    /**
     * The single column of each result row.
     */
    public <T> List<T> queryList(String sql, SqlParameterSource params, Class<T> type) {
        return ConnectionHolder.getTemplate(sessionFactory).queryForList(SqlUtils.removeStatementEnd(sql), params, type);
    }

    /**
     * The single column of the single result row.
     */
    public <T> T singleQuery(String sql, SqlParameterSource params, Class<T> type) {
        return ConnectionHolder.getTemplate(sessionFactory).queryForObject(SqlUtils.removeStatementEnd(sql), params, type);
    }

    /**
     * Returns how many rows the statement changed.
     */
    public int update(String sql, SqlParameterSource params) {
        return ConnectionHolder.getTemplate(sessionFactory).update(SqlUtils.removeStatementEnd(sql), params);
    }
}
