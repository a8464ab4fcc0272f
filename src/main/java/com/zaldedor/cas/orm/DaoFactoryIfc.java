package com.zaldedor.cas.orm;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.mapping.AbstractServerToDeviceMapper;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;

import java.sql.SQLException;

/**
 * DaoFactoryIfc is an interface to give access to DAOs.
 */
public interface DaoFactoryIfc {
    /**
     * Implementations may return null for an unsupported entity class, as DaoBaseFactory does, and
     * the same holds for getClass, getMapper and getSTDMapper with unknown ids. getClass overloads
     * rather than overrides Object.getClass(), which takes no arguments.
     */
    public <B, V extends SyncEntity> SyncDaoIfc<B, V> getDao(
            Class<B> baseClazz, ConnectionSource connectionSource,
            DatabaseTriggerIfc databaseTrigger) throws SQLException;

    /**
     * @param syncTableId
     *            a sync table ID
     * @return a Class
     */
    public Class getClass(Integer syncTableId);

    /**
     * @param syncTableId
     *            a sync table ID
     * @param helper
     *            the Database connection
     * @return a MapperIfc
     */
    public MapperIfc getMapper(Integer syncTableId, DatabaseHelper helper);

    /**
     * @return the server to device mapper for an specific entity.
     */
    public AbstractServerToDeviceMapper getSTDMapper(Integer syncTableId,
            DatabaseHelper helper);
}
