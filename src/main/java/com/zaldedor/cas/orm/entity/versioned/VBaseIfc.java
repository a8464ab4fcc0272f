package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.EntityIdIfc;

/**
 * Represents a versioned entity (base-version).
 */
public interface VBaseIfc extends EntityIdIfc {

	/**
	 * VersionedEntity's constructor reads this from the base to stamp the new version.
	 */
	public String getServerId();

	public void setServerId(String id);
}
