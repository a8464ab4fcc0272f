/*
 * Builds a BlacklistedDevice from an incoming field map for read-only synchronization. getPairs
 * produces no outgoing fields, and only GET is allowed.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.BlacklistedDevice;

import java.text.ParseException;
import java.util.Map;

public class BlacklistedDeviceMapper extends MapperImpl<BlacklistedDevice> {

	public BlacklistedDeviceMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Returns null for every object and sync type, so callers never get a field map from this
	 * mapper.
	 */
	@Override
	public Map<String, String> getPairs(BlacklistedDevice object,
			Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public BlacklistedDevice getEntity(Map<String, String> pairs)
			throws TechnicalException {
		BlacklistedDevice obj = new BlacklistedDevice();

		obj.setIsRemoved(toBool(pairs.get("is_removed")));
		// A created_at value that toDate cannot parse stops the mapping, and its ParseException is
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
