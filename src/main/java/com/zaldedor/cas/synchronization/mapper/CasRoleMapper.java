/*
 * Read-only mapper for roles, which only come from the server: both upload flags are false,
 * getPairs returns null, and getEntity copies just the id and name. Unlike the other read-only
 * mappers here, it reads no deletion time.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CasRole;

import java.util.Map;

public class CasRoleMapper extends MapperImpl<CasRole> {

	public CasRoleMapper(DatabaseHelper helper) {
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
	public Map<String, String> getPairs(CasRole obj, Integer casSyncType)
			throws TechnicalException {
		// Returns null for every sync type, since roles are never sent.
		return null;
	}

	@Override
	public CasRole getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasRole obj = new CasRole();
		obj.setServerId(pairs.get("id"));
		obj.setName(pairs.get("name"));
		return obj;
	}
}
