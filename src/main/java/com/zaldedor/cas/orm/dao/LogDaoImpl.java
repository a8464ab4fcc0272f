/*
 * Binds the binary DAO to CasLog rows, so log content is stored, signed and tracked like other
 * binaries. It registers under the CAS_BINARY table id, the same as CasBinaryDaoImpl.
 */
package com.zaldedor.cas.orm.dao;

import android.content.ContextWrapper;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.orm.entity.core.CasLog;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.EncryptionManager;

import java.io.Serializable;
import java.sql.SQLException;

public class LogDaoImpl extends CasBinaryBaseDaoImpl<CasLog> implements CasBinaryDaoIfc<CasLog>, Serializable {

    private static final long serialVersionUID = -951177575530167434L;

    public LogDaoImpl(ConnectionSource connectionSource, ContextWrapper ctx, EncryptionManager encManager, DatabaseTriggerIfc trigger)
            throws SQLException
    {
        super(connectionSource, CasLog.class, trigger, ctx, encManager, SyncTableId.CAS_BINARY);
    }
}
