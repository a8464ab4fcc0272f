/*
 * Adds to the core DAO contract a step that settles the rows of finished batches.
 */
package com.zaldedor.cas.orm.dao;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasBatch;

public interface CasBatchDaoIfc extends CoreDaoIfc<CasBatch>
{
	void updateBatchEntities(String tableName) throws TechnicalException;
}
