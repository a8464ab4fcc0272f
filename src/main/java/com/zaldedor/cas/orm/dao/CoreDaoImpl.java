/*
 * Records each local change to a core entity as a pending sync step, and applies changes that come
 * from the server. create, update and delete set the sync type, mark the row TO_BE_SYNCED
 * (CasBinary rows start at TO_BE_UPLOAD), stamp the user and server date, count sends and save.
 * They then signal the database trigger taken from CASConf. mergeServer stores server versions
 * against the existing row with the same server id, while deleteServer removes the row outright.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.core.CoreEntity;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.date.ServerDate;

import java.io.Serializable;
import java.sql.SQLException;

public class CoreDaoImpl<C extends CoreEntity> extends SyncDaoImpl<C, C> implements CoreDaoIfc<C>, Serializable {

    private static final long serialVersionUID = -1077583015787593381L;

    /**
     * The entity class is passed as both the stored and the versioned type.
     */
    public CoreDaoImpl(ConnectionSource connectionSource, Class<C> dataClass, DatabaseTriggerIfc trigger, Integer syncTableId)
            throws SQLException
    {
        super(connectionSource, dataClass, dataClass, syncTableId);
    }

    /**
     * && binds tighter than ||. A row that is created and then edited before it syncs keeps
     * CREATE, and after a SUCCESS it becomes UPDATE. A null type with a null status leaves the
     * type as it is.
     */
    @Override
    public void update(C entity, CasUser creator) throws TechnicalException
    {
        try
        {
            // The type becomes "update" only for entities that are not pending creation,
            // or that were already synchronized successfully.
            if (entity.getType() != null && entity.getType().getId().intValue() != CasSyncType.CREATE
                    || entity.getStatus() != null && entity.getStatus().getId().intValue() == CasTransactionStatus.SUCCESS)
            {
                entity.setType(new CasSyncType(CasSyncType.UPDATE));
            }

            entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
            entity.setUpdater(creator);
            entity.setUpdated(new ServerDate());

            // A null sent number counts as 0: null becomes 1, and 2 becomes 3.
            if (entity.getSentNumber() == null)
            {
                entity.setSentNumber(1);
            }
            else
            {
                entity.setSentNumber(entity.getSentNumber() + 1);
            }
            syncDao.update(entity);
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }

        // Reached only after a successful save, since a failed save throws above. A missing
        // trigger is only logged.
        DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
        if (databaseTrigger != null) {
            databaseTrigger.transactionSignal();
        } else {
            SLog.c("DatabaseTriggerIfc==null");
        }
    }

    /**
     * The server id is built from the row id, which exists only after the insert. So the entity is
     * inserted, refreshed to load stored values, given its server id and saved a second time. The
     * sent number starts at 0, and the first update raises it to 1.
     */
    @Override
    public void create(C entity, CasUser creator) throws TechnicalException
    {
        try
        {
            entity.setType(new CasSyncType(CasSyncType.CREATE));
            entity.setUpdater(creator);
            entity.setUpdated(new ServerDate());
            entity.setSentNumber(0);
            if (entity instanceof CasBinary) {
                entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_UPLOAD));
            } else {
                entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
            }
            syncDao.create(entity);
            syncDao.refresh(entity);
            entity.setServerId(generateServerId(entity.getId(), syncTableId));
            syncDao.update(entity);
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }

        DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
        if (databaseTrigger != null) {
            databaseTrigger.transactionSignal();
        } else {
            SLog.c("DatabaseTriggerIfc==null");
        }
    }

    /**
     * The row is not removed. It stays with type DELETE and status TO_BE_SYNCED for sync to send.
     */
    @Override
    public void delete(C entity, CasUser creator) throws TechnicalException
    {
        entity.setType(new CasSyncType(CasSyncType.DELETE));
        entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
        entity.setUpdater(creator);
        entity.setUpdated(new ServerDate());
        // A null sent number counts as 0, as in update.
        if (entity.getSentNumber() == null)
        {
            entity.setSentNumber(1);
        }
        else
        {
            entity.setSentNumber(entity.getSentNumber() + 1);
        }

        try
        {
            syncDao.update(entity);
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }

        DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
        if (databaseTrigger != null) {
            databaseTrigger.transactionSignal();
        } else {
            SLog.c("DatabaseTriggerIfc==null");
        }
    }

    /**
     * A server version carries type SERVER, sent number 0 and the server user as updater. Only
     * CasBinary rows wait at TO_BE_DOWNLOAD; the others are set to SUCCESS.
     */
    @Override
    public void mergeServer(C entity) throws TechnicalException
    {
        entity.setType(new CasSyncType(CasSyncType.SERVER));
        if(entity instanceof CasBinary)
        {
            entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_DOWNLOAD));
        }
        else
        {
            entity.setStatus(new CasTransactionStatus(CasTransactionStatus.SUCCESS));
        }
        entity.setSentNumber(0);
        entity.setUpdater(getServerUser());
        entity.setUpdated(new ServerDate());

        try
        {
            // Returns the row with the highest id for this server id, or null when there is none.
            C oldVersion = queryForServerId(entity.getServerId());
            if (entity instanceof CasUser)
            {
                // For users the stored row is kept and only its server pin may change. The
                // incoming pin is copied when the stored one is null or already equal, so a
                // different stored pin stays. Other fields of the incoming user are not written.
                if (oldVersion != null)
                {
                    CasUser newUserEntity = (CasUser) entity;
                    CasUser oldUserEntity = (CasUser) oldVersion;
                    if (oldUserEntity.getServerPin() == null || oldUserEntity.getServerPin().equals(newUserEntity.getServerPin()))
                    {
                        oldUserEntity.setServerPin(newUserEntity.getServerPin());
                    }
                    syncDao.update(oldVersion);
                }
                else
                {
                    syncDao.create(entity);
                }
            }
            else
            {
                // Taking the stored id makes update overwrite the existing row instead of
                // inserting a second row with the same server id.
                if (oldVersion != null) {
                    entity.setId(oldVersion.getId());
                    syncDao.update(entity);
                } else {
                    syncDao.create(entity);
                }
            }

        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }
    }

    /**
     * Removes the row outright, with no sync bookkeeping and no trigger signal.
     */
    @Override
    public void deleteServer(C entity) throws TechnicalException
    {
        try
        {
            syncDao.delete(entity);
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }
    }

    /**
     * Here the stored entity and the version are one object.
     */
    @Override
    public C getBaseEntity(C version) throws TechnicalException
    {
        return version;
    }

    /**
     * A duplicate is handled exactly as a resend.
     */
    @Override
    public void duplicate(C entity) throws TechnicalException
    {
        resend(entity);
    }

    /**
     * Returns null when no row has this id, as ORMLite's queryForId does.
     */
    @Override
    public C get(Integer id) throws TechnicalException
    {
        try
        {
            return syncDao.queryForId(id);
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e);
        }
    }
}
