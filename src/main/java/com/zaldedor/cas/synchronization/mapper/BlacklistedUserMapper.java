/*
 * Builds a BlacklistedUser from an incoming field map for GET-only synchronization, taking its
 * server id from the user_id key. No outgoing fields are ever produced.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.BlacklistedUser;

import java.text.ParseException;
import java.util.Map;

public class BlacklistedUserMapper extends MapperImpl<BlacklistedUser> {

	public BlacklistedUserMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Returns null whatever the object or sync type, so this mapper never yields a field map.
	 */
	@Override
	public Map<String, String> getPairs(BlacklistedUser object,
			Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public BlacklistedUser getEntity(Map<String, String> pairs)
			throws TechnicalException {
		BlacklistedUser obj = new BlacklistedUser();

		obj.setServerId(pairs.get("user_id"));
		obj.setIsRemoved(toBool(pairs.get("is_removed")));
		// An unparsable created_at stops the mapping, and toDate's ParseException is rethrown
		// wrapped in TechnicalException.
		try {
			obj.setCreated(toDate(pairs.get("created_at")));
		} catch (ParseException e) {
			throw new TechnicalException(e);
		}

		return obj;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

	@Override
	public Boolean allowPOST() {
		return false;
	}

}
