/*
 * Plain ORMLite DAO keyed by an Integer id, adding no operations.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.Dao;

public interface SimpleDaoIfc<T> extends Dao<T, Integer>
{
}
