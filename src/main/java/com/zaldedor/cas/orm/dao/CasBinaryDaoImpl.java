/*
 * Binds the binary DAO to CasBinary rows and the CAS_BINARY table id. All storage, signing and
 * upload or download tracking comes unchanged from CasBinaryBaseDaoImpl.
 */
package com.zaldedor.cas.orm.dao;

import android.content.ContextWrapper;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.EncryptionManager;

import java.io.Serializable;
import java.sql.SQLException;

public class CasBinaryDaoImpl extends CasBinaryBaseDaoImpl<CasBinary> implements CasBinaryDaoIfc<CasBinary>, Serializable
{
	private static final long serialVersionUID = 1272717993742554221L;

	public CasBinaryDaoImpl(ConnectionSource connectionSource, ContextWrapper ctx, EncryptionManager encManager, DatabaseTriggerIfc trigger) throws SQLException
	{
		super(connectionSource, CasBinary.class, trigger, ctx, encManager, SyncTableId.CAS_BINARY);
	}
}
