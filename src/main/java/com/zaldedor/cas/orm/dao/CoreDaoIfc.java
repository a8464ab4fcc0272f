/*
 * Sync DAO whose stored entity and synced version share one type.
 */
package com.zaldedor.cas.orm.dao;

import com.zaldedor.cas.orm.entity.core.CoreEntity;

public interface CoreDaoIfc<C extends CoreEntity> extends SyncDaoIfc<C, C>
{
}
