/*
 * Base class for version records. The five-argument constructor passes sync type, transaction
 * status, date and user to SyncEntity, then links the base entity and copies its server id.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

/**
 * Represents a versioned entity.
 */
public abstract class VersionedEntity <B extends VBaseIfc> extends SyncEntity implements VersionIfc<B> {
	
	public VersionedEntity(final CasSyncType type, final CasTransactionStatus status, final Date updated ,final CasUser updater,final B baseVersion) {
			super(type,status,updated,updater);
			this.setBaseVersion(baseVersion);
			// Reads back through the subclass getter, so baseVersion must be non-null; the version
			// then has its base's server id.
			this.setServerId(this.getBaseVersion().getServerId()); 
	}

	
	public VersionedEntity(){}


	public abstract B getBaseVersion();

	public abstract void setBaseVersion(final B baseVersion);
}
