/*
 * Builds CacCountry entities from incoming field maps for GET-only synchronization. Countries are
 * never sent, so getPairs yields null for every input.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

/**
 * This class maps fields from incoming data to CacCountry and
 * vice-versa for each sync type
 *
 */
public class CacCountryMapper extends MapperImpl<CacCountry> {

	public CacCountryMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Map<String, String> getPairs(CacCountry object,Integer casSyncType) throws TechnicalException{
		return null;
	}

	@Override
	public CacCountry getEntity(Map<String,String> pairs) throws TechnicalException{
		CacCountry obj = new CacCountry();

		// Only id, code and deleted_at are read, and any other key in the map is ignored.
		obj.setServerId(pairs.get("id"));
		obj.setCode(pairs.get("code"));
		
				
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));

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
