/*
 * Read-only mapper for statuses: nothing is uploaded, and getPairs returns null. getEntity copies
 * the id, the type field through setAType, and the deletion time.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

public class CasStatusMapper extends MapperImpl<CasStatus> {

	public CasStatusMapper(DatabaseHelper helper) {
		super(helper);
	}

	/* Non Implemented */
	@Override
	public Boolean allowPOST() {
		return false;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Map<String, String> getPairs(CasStatus obj, Integer casSyncType)
			throws TechnicalException {
		return null;
	}

	@Override
	public CasStatus getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasStatus obj = new CasStatus();
		obj.setServerId(pairs.get("id"));
		obj.setAType(pairs.get("type"));
		// A missing deleted_at key reaches MapperUtils.parseDate as null.
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}
}
