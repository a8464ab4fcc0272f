/*
 * Builds CacCountryTranslation entities from incoming maps for GET-only synchronization and links
 * each one to its country. getPairs always returns null, so nothing is sent.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacCountryTranslation;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

/**
 * This class maps fields from incoming data to CacCountryTranslation and
 * vice-versa for each sync type
 *
 */
public class CacCountryTranslationMapper extends MapperImpl<CacCountryTranslation> {

	public CacCountryTranslationMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Map<String, String> getPairs(CacCountryTranslation object,Integer casSyncType) throws TechnicalException{
		return null;
	}

	@Override
	public CacCountryTranslation getEntity(Map<String,String> pairs) throws TechnicalException{
		CacCountryTranslation obj = new CacCountryTranslation();

		// The incoming id is the parent country's server id, as the lookup below uses it. The
		// translation's own server id is therefore derived from that id together with lang by
		// MapperUtils.getIdFrom.
		obj.setServerId(MapperUtils.getIdFrom(pairs.get("id"),pairs.get("lang")));

		Object countryObj;
		String countryTmp = pairs.get("id");
		// A present id is resolved to the local CacCountry, and a VersionedEntity result is
		// unwrapped to its base version. A null lookup result is stored as null, and an absent id
		// leaves the country unset.
		if(countryTmp != null){
			countryObj = helper.getSyncDao(CacCountry.class).queryForServerId(pairs.get("id"));
			CacCountry country = null;
			if(countryObj instanceof VersionedEntity){
				country = (CacCountry) ((VersionedEntity)countryObj).getBaseVersion();
			}else{
				country = (CacCountry) countryObj;
			}
			obj.setCacCountry(country);
		}
		obj.setName(pairs.get("name"));
		obj.setLang(pairs.get("lang"));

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
