package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;

/**
 * Represents a Version of a VBase (base-version).
 */
public interface VersionIfc<VBase> extends EntityIdIfc {


	/**
	 * In the shown implementations, this returns the parent field behind parent_id.
	 */
	public VBase getBaseVersion();

	public CasSyncType getType();

	/** 
	 * Copy-method to copy base-data.
	 */
	public void copyVersionData();
}
