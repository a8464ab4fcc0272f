/*
 * Resolves sync table ids and entity classes into DAOs, entity classes, old-style mappers and
 * server-to-device mappers. getDao and getClass cover the same four tables and are inverses of
 * each other. getMapper covers three of those tables, and getSTDMapper covers a longer list built
 * on the shared SQLite database. Every lookup returns null for an unsupported input, so callers
 * must check the result.
 */
package com.zaldedor.cas.orm;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.dao.CoreDaoImpl;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasConfiguration;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.synchronization.mapper.CacSystemMessageMapper;
import com.zaldedor.cas.synchronization.mapper.CasBinaryMapper;
import com.zaldedor.cas.synchronization.mapper.CasUserMapper;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.mapping.AbstractServerToDeviceMapper;
import com.zaldedor.cas.synchronization.mapping.CacAddressSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacBusinessActionsSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacCommentSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacCountrySTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacCountryTranslationSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacEmailaddressSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacGpsSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacLocationSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacMessageSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacPartySTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacPhonenumberSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CacSystemMessageSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasConfigurationSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasRoleSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasRoleUserSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasStatusSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasStatusTranslationSTDMapper;
import com.zaldedor.cas.synchronization.mapping.CasUserSTDMapper;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;

import java.sql.SQLException;

/**
 * DaoBaseFactory is an implementation of DaoFactoryIfc interface to give access
 * to CAS DAOs.
 */
public class DaoBaseFactory implements DaoFactoryIfc {

    /**
     * For example, getClass(SyncTableId.CAS_USER) gives CasUser.class, and passing that class here
     * builds a CoreDaoImpl bound to SyncTableId.CAS_USER, so the two methods round-trip.
     */
    @Override
    public <B, V extends SyncEntity> SyncDaoIfc<B, V> getDao(
            Class<B> baseClazz, ConnectionSource connectionSource,
            DatabaseTriggerIfc databaseTrigger) throws SQLException {
        // Classes are matched by exact equality, so a subclass of these entities gets null. Each
        // call builds a new CoreDaoImpl, and nothing is cached.
        if (baseClazz.equals(CasConfiguration.class)) {
            return new CoreDaoImpl(connectionSource, baseClazz,
                    databaseTrigger,
                    SyncTableId.CONFIGURATION);

        } else if (baseClazz.equals(CacSystemMessage.class)) {
            return new CoreDaoImpl(connectionSource, baseClazz,
                    databaseTrigger,
                    SyncTableId.SYSTEMMESSAGE_ID);
        } else if (baseClazz.equals(CasUser.class)) {
            return new CoreDaoImpl(connectionSource, baseClazz,
                    databaseTrigger,
                    SyncTableId.CAS_USER);

        } else if (baseClazz.equals(CasBinary.class)) {
            return new CoreDaoImpl(connectionSource, baseClazz,
                    databaseTrigger,
                    SyncTableId.CAS_BINARY);
        }
        // Reached for any class other than the four entities above.
        return null;
    }

    @Override
    public Class getClass(Integer syncTableId) {
        Class clazz = null;
        // The SyncTableId constants are int, as their use as switch labels below shows. Each ==
        // therefore unboxes syncTableId, and a null id throws NullPointerException.
        if (syncTableId == SyncTableId.CONFIGURATION) {
            clazz = CasConfiguration.class;
        }
        // These checks are separate ifs rather than else-ifs, but the ids are distinct switch
        // labels, so at most one of them assigns clazz.
        if (syncTableId == SyncTableId.SYSTEMMESSAGE_ID) {
            clazz = CacSystemMessage.class;

        }
        if (syncTableId == SyncTableId.CAS_USER) {
            clazz = CasUser.class;

        }
        if (syncTableId == SyncTableId.CAS_BINARY) {
            clazz = CasBinary.class;

        }
        // Still null when the id matches none of the four tables.
        return clazz;
    }

    @Override
    public MapperIfc getMapper(Integer syncTableId, DatabaseHelper helper) {
        // The warning is written on every call, before the lookup, so it appears even for ids that
        // return null.
        SLog.w("OLD MAPPER was used. Table id= " + syncTableId);

        // There is no branch for SyncTableId.CONFIGURATION, so that id yields null here even
        // though getDao and getClass handle it.
        if (syncTableId == SyncTableId.SYSTEMMESSAGE_ID) {
            return new CacSystemMessageMapper(helper);
        }

        if (syncTableId == SyncTableId.CAS_USER) {
            return new CasUserMapper(helper);
        }

        if (syncTableId == SyncTableId.CAS_BINARY) {
            return new CasBinaryMapper(helper);
        }

        return null;
    }

    /**
     * @return the server to device mapper for an specific entity.
     */
    @Override
    public AbstractServerToDeviceMapper getSTDMapper(Integer syncTableId,
            DatabaseHelper helper) {
        // Switching on the Integer unboxes it, so a null id throws NullPointerException. Each case
        // builds a new mapper on the database that DatabaseAccessManager.getSqLiteDatabase()
        // returns at call time.
        switch (syncTableId) {
            case SyncTableId.CONFIGURATION:
                return new CasConfigurationSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.SYSTEMMESSAGE_ID:
                return new CacSystemMessageSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAS_USER:
                return new CasUserSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_LOCATION:
                return new CacLocationSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAS_ROLE:
                return new CasRoleSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAS_ROLE_USER:
                return new CasRoleUserSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_COUNTRY:
                return new CacCountrySTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_COUNTRY_TRANSLATION:
                return new CacCountryTranslationSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_COMMENT:
                return new CacCommentSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAS_STATUS:
                return new CasStatusSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAS_STATUS_TRANSLATION:
                return new CasStatusTranslationSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_GPS:
                return new CacGpsSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_ADDRESS:
                return new CacAddressSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_PARTY:
                return new CacPartySTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_MESSAGE:
                return new CacMessageSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_PHONENUMBER:
                return new CacPhonenumberSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_EMAILADDRESS:
                return new CacEmailaddressSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            case SyncTableId.CAC_BUSINESS_ACTIONS:
                return new CacBusinessActionsSTDMapper(
                        DatabaseAccessManager.getSqLiteDatabase());
            // Any other id gets null, including SyncTableId.CAS_BINARY, which getDao, getClass and
            // getMapper do handle.
            default:
                return null;
        }
    }

}
