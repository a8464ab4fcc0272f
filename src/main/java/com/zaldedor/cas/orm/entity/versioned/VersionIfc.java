package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;

/**
 * Represents a Version of a VBase (base-version).
 */
public interface VersionIfc<VBase> extends EntityIdIfc {


	/**
	 * Implementations return the parent field behind parent_id.
	 */
	public VBase getBaseVersion();

	public CasSyncType getType();

	/** 
	 * Copy-method to copy base-data.
	 */
	public void copyVersionData();
}
