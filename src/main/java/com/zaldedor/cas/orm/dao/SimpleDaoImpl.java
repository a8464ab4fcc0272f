/*
 * Plain ORMLite DAO with integer ids that adds lookup by the serverid column.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.Serializable;
import java.sql.SQLException;

public class SimpleDaoImpl<T> extends BaseDaoImpl<T, Integer> implements SimpleDaoIfc<T>, Serializable {

    private static final long serialVersionUID = 121236922264744607L;

    public SimpleDaoImpl(ConnectionSource connectionSource, Class<T> dataClass)
            throws SQLException
    {
        super(connectionSource, dataClass);
    }

    /**
     * Several rows may share a server id. Ordering by id descending makes queryForFirst return the
     * newest, or null when none match, and SQL errors become a TechnicalException.
     */
    public T queryForServerId(String id) throws TechnicalException
    {
        QueryBuilder<T, Integer> builder = queryBuilder();
        try
        {

            Where<T, Integer> where = builder.where();
            where.eq("serverid", id);
            builder.orderBy("id", false);
            return queryForFirst(builder.prepare());
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }

    }
}
