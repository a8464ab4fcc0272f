/*
 * Central access point for database objects: it hands out DAOs, mappers, the connection source and
 * the SQLCipher database. DAO instances are cached in static fields and maps shared by every
 * helper instance, and resetStatic clears those caches. Sync DAOs, mappers and server-to-device
 * mappers are looked up first in the DaoBaseFactory created in init and then in the application
 * factory passed to init, so init must run before those lookups. Each helper instance keeps its
 * own connection source, an optional database set through setSqliteDatabase, and a database
 * trigger that is handed to a DAO only when that DAO is first built.
 */
package com.zaldedor.cas.orm;

import android.content.ContextWrapper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.CasBatchDaoIfc;
import com.zaldedor.cas.orm.dao.CasBatchDaoImpl;
import com.zaldedor.cas.orm.dao.CasBinaryDaoIfc;
import com.zaldedor.cas.orm.dao.CasBinaryDaoImpl;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.LogDaoImpl;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoImpl;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasLog;
import com.zaldedor.cas.security.db.ormlite.LocalAndroidConnectionSource;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.mapping.AbstractServerToDeviceMapper;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.EncryptionManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper {

    private LocalAndroidConnectionSource connectionSource = null;
    private static DaoFactoryIfc daoFactory;
    private static DaoFactoryIfc daoBaseFactory;
    private static int dbVersion;
    private SQLiteDatabase db;

    /**
     * Must run before getSyncDao, getMapper or getSTDMapper, which always call into
     * daoBaseFactory. A second call replaces both factories but leaves already cached DAOs in
     * place.
     */
    public static void init(int dbVersion, DaoFactoryIfc daoFactory) {
        DatabaseHelper.dbVersion = dbVersion;
        DatabaseHelper.daoFactory = daoFactory;
        daoBaseFactory = new DaoBaseFactory();
    }

    public static DaoFactoryIfc getDaoFactory() {
        return daoFactory;
    }

    public static DatabaseHelper newInstance() {
        return new DatabaseHelper();
    }

    /**
     * Drops every cached DAO so the next getter call on any helper builds a fresh one. The maps
     * are replaced with new empty ones rather than cleared.
     */
    public static void resetStatic() {
        logDao = null;
        binaryDao = null;
        batchDao = null;
        daos = new HashMap<Class<?>, ClientDaoIfc<?>>();
        simpleDaos = new HashMap<Class<?>, SimpleDaoIfc<?>>();
    }

    private static Map<Class<?>, SimpleDaoIfc<?>> simpleDaos;
    private static Map<Class<?>, ClientDaoIfc<?>> daos;
    private DatabaseTriggerIfc databaseTrigger;

    private static CasBinaryDaoIfc<CasLog> logDao;
    private static CasBinaryDaoIfc<CasBinary> binaryDao;
    private static CasBatchDaoIfc batchDao;

    /**
     * Creates the shared maps on first construction so they exist even if resetStatic was never
     * called; later instances reuse the same maps.
     */
    private DatabaseHelper() {
        if (DatabaseHelper.daos == null) {
            DatabaseHelper.daos = new HashMap<Class<?>, ClientDaoIfc<?>>();
        }

        if (DatabaseHelper.simpleDaos == null) {
            DatabaseHelper.simpleDaos = new HashMap<Class<?>, SimpleDaoIfc<?>>();
        }

    }

    /**
     * Builds the binary DAO once and shares it statically, so the connection source and trigger of
     * the helper that first calls this are the ones captured. On SQLException the error is logged
     * and null is returned, and the next call tries again.
     */
    public CasBinaryDaoIfc<CasBinary> getBinaryDao() {
        if (binaryDao == null) {
            try {
                SLog.d("getBinarryDao");
                binaryDao = new CasBinaryDaoImpl(getConnectionSource(),
                        new ContextWrapper(CASConf.getAppContext()), new EncryptionManager(this), getDatabaseTrigger());
            } catch (SQLException e) {
                SLog.e(e);

            }
        }
        return binaryDao;
    }

    /**
     * Same lazy static caching as getBinaryDao but with LogDaoImpl; returns null after a logged
     * SQLException.
     */
    public CasBinaryDaoIfc<CasLog> getLogDao() {
        if (logDao == null) {
            try {
                SLog.d("getLogDao");
                logDao = new LogDaoImpl(getConnectionSource(),
                        new ContextWrapper(CASConf.getAppContext()), new EncryptionManager(this), getDatabaseTrigger());
            } catch (SQLException e) {
                SLog.e(e);
            }
        }

        return logDao;

    }

    /**
     * Lazily builds the shared CasBatch DAO, which needs no context or encryption manager. Returns
     * null after a logged SQLException.
     */
    public CasBatchDaoIfc getBatchDao() {
        if (batchDao == null) {
            try {
                SLog.d("getBatchDao:" + CasBatch.class.getName());
                batchDao = new CasBatchDaoImpl(getConnectionSource(), CasBatch.class,
                        getDatabaseTrigger());
            } catch (SQLException e) {
                SLog.e(e);
            }
        }

        return batchDao;

    }

    /**
     * The cast is checked at run time against ClientDaoIfc, so it throws ClassCastException if the
     * factory's DAO does not implement that interface.
     */
    @SuppressWarnings("unchecked")
    public <B> ClientDaoIfc<B> getClientDao(Class<B> baseClazz) throws TechnicalException {
        return (ClientDaoIfc<B>) getSyncDao(baseClazz);
    }

    @SuppressWarnings("unchecked")
    public <B, V extends SyncEntity> SyncDaoIfc<B, V> getSyncDao(Class<B> baseClazz) {
        SLog.d("getSyncDao:" + baseClazz.getName());
        if (!daos.containsKey(baseClazz)) {
            try {
                // Each factory call receives this instance's connection source and its current
                // trigger.
                SyncDaoIfc dao = daoBaseFactory.getDao(baseClazz, getConnectionSource(),
                        getDatabaseTrigger());
                if (dao != null) {
                    daos.put(baseClazz, dao);
                } else {
                    dao = daoFactory.getDao(baseClazz, getConnectionSource(),
                            getDatabaseTrigger());
                    if (dao != null) {
                        daos.put(baseClazz, dao);
                    } else {
                        SLog.e("CANNOT GET SYNC DAO FROM FACTORIES: " + baseClazz);
                    }
                }

            } catch (SQLException e) {
                SLog.e(e);

                return null;
            }
        }

        return (SyncDaoIfc<B, V>) daos.get(baseClazz);
    }

    /**
     * Resolves a sync table id to an entity class, base factory first, then reuses the class-based
     * lookup and its cache.
     */
    public <B, V extends SyncEntity> SyncDaoIfc<B, V> getSyncDao(Integer syncTableId) {
        Class clazz = daoBaseFactory.getClass(syncTableId);
        if (clazz != null) {
            return getSyncDao(clazz);
        } else {
            clazz = daoFactory.getClass(syncTableId);
        }
        // An id that neither factory knows has no DAO.
        if (clazz == null) {
            return null;
        }
        return getSyncDao(clazz);
    }

    /**
     * Caches one SimpleDaoImpl per entity class in the shared map; a failed creation is logged,
     * not cached, and yields null.
     */
    @SuppressWarnings("unchecked")
    public <T> SimpleDaoIfc<T> getSimpleDao(Class<T> clazz) {
        SLog.d("getSimpleDao:" + clazz.getName());
        if (!simpleDaos.containsKey(clazz)) {
            try {
                simpleDaos.put(clazz, new SimpleDaoImpl<T>(getConnectionSource(), clazz));
            } catch (SQLException e) {
                SLog.e(e);
                return null;
            }
        }

        return (SimpleDaoIfc<T>) simpleDaos.get(clazz);
    }

    public DatabaseTriggerIfc getDatabaseTrigger() {
        return databaseTrigger;
    }

    /**
     * The trigger reaches a DAO only if it is set before that DAO is first built, since the
     * getters pass it only at creation. It belongs to this instance while the DAOs are shared by
     * all instances.
     */
    public void setDatabaseTrigger(DatabaseTriggerIfc databaseTrigger) {
        SLog.d("set Trigger: " + databaseTrigger);
        this.databaseTrigger = databaseTrigger;
    }

    /**
     * The base factory's mapper is used when non-null; otherwise the application factory's answer,
     * possibly null, is returned. Both factories receive this helper.
     */
    public MapperIfc getMapper(Integer syncTableId) {
        MapperIfc mapper = daoBaseFactory.getMapper(syncTableId, this);
        if (mapper != null) {
            return mapper;
        }
        return daoFactory.getMapper(syncTableId, this);
    }

    public AbstractServerToDeviceMapper getSTDMapper(Integer syncTableId) {
        AbstractServerToDeviceMapper mapper = daoBaseFactory.getSTDMapper(syncTableId, this );
        if(mapper != null) {
            return mapper;
        }
        return daoFactory.getSTDMapper(syncTableId, this );
    }

    /**
     * Closes the connection held by DatabaseAccessManager; this helper's connection source object
     * and the cached DAOs stay in place.
     */
    public void close() {
        DatabaseAccessManager.closeConnection();
    }

    /**
     * An injected database wins; otherwise the DatabaseAccessManager one is returned. There is no
     * separate read-only connection, so getReadableDatabase hands back the same object.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if(db != null) {
            return db;
        }
        return DatabaseAccessManager.getSqLiteDatabase();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Creates the DAO through ORMLite's DaoManager, bypassing this helper's caches, and lets
     * SQLException propagate instead of logging it.
     */
    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        if (SLog.serenityDebugEnabled) {
            SLog.d("getDao:" + clazz.getName());
        }

        return (D) DaoManager.createDao(getConnectionSource(), clazz);
    }

    /**
     * Created once per helper instance, so two helpers hold separate LocalAndroidConnectionSource
     * objects.
     */
    public ConnectionSource getConnectionSource() {
        if(connectionSource == null) {
            connectionSource = new LocalAndroidConnectionSource();
        }
        return connectionSource;
    }

    /**
     * Overrides what getWritableDatabase returns; passing null restores the DatabaseAccessManager
     * lookup.
     */
    public void setSqliteDatabase(SQLiteDatabase db) {
        this.db = db;
    }
}
