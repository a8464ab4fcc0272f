/*
 * Ties a version DAO to its base entity, version and converter types, adding no methods to
 * SyncDaoIfc.
 */
package com.zaldedor.cas.orm.dao;

import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;
import com.zaldedor.cas.orm.entity.versioned.VersionConverterIfc;
import com.zaldedor.cas.orm.entity.versioned.VersionIfc;

public interface VersionDaoIfc<B extends VBaseIfc, V extends VersionIfc<B>, C extends VersionConverterIfc<B, V>> extends SyncDaoIfc<B, V> {

}
