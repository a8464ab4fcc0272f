/*
 * Builds CacLocation entities that hold only a server id and a name from incoming field maps, for
 * GET-only synchronization.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;

import java.util.Map;

/**
 * This class maps fields from incoming data to CacLocation and
 * vice-versa for each sync type
 *
 */
public class CacLocationMapper extends MapperImpl<CacLocation> {

	public CacLocationMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Returns null for every input, so locations are never sent.
	 */
	@Override
	public Map<String, String> getPairs(CacLocation object,Integer casSyncType) throws TechnicalException{
		return null;
	}

	@Override
	public CacLocation getEntity(Map<String,String> pairs) throws TechnicalException{
		CacLocation obj = new CacLocation();

		// Any other key in the incoming map, including deleted_at, is ignored.
		obj.setServerId(pairs.get("id"));
		obj.setName(pairs.get("name"));
		
				
		return obj;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return false;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

}
