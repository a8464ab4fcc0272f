/*
 * Converts CacAddress entities to outgoing field maps and back, for GET, PUT and POST
 * synchronization. Outgoing, each linked record is refreshed through its DAO and sent as its
 * server id. Incoming, country_id and gps_id are resolved back to local records by server id, and
 * a versioned result is unwrapped to its base version. Both directions use the DatabaseHelper
 * passed to the constructor.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacAddress;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacGps;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps fields from incoming data to CacAddress and
 * vice-versa for each sync type
 *
 */
public class CacAddressMapper extends MapperImpl<CacAddress> {

	public CacAddressMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Builds the outgoing field map. CREATE sends country_id; UPDATE sends the same
	 * fields without it. Any other type yields an empty map, and a null casSyncType throws
	 * NullPointerException when the switch unboxes it.
	 */
	@Override
	public Map<String, String> getPairs(CacAddress object,Integer casSyncType) throws TechnicalException{
		Map<String, String> map = new HashMap<String, String>();

		switch (casSyncType) {
		case CasSyncType.CREATE:
			map.put("id", object.getServerId());

			map.put("adressline_one", object.getAdresslineOne());
			map.put("adressline_two", object.getAdresslineTwo());
			map.put("city", object.getCity());
			map.put("state", object.getState());
			// A missing country still puts country_id with a null value, so a CREATE map always
			// contains that key.
			if(object.getCountry() == null){
				map.put("country_id", null);
			}else{
				// The country is refreshed before its server id is read. A SQLException here is
				// rethrown as TechnicalException, and no map is returned.
				try {
					helper.getSimpleDao(CacCountry.class).refresh(object.getCountry());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("country_id", object.getCountry().getServerId());
			}
			if(object.getGps() == null){
				map.put("gps_id", null);
			}else{
				try {
					helper.getSimpleDao(CacGps.class).refresh(object.getGps());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("gps_id", object.getGps().getServerId());
			}

			map.put("zipcode", object.getZipcode());
			break;
		case CasSyncType.UPDATE:
			map.put("id", object.getServerId());

			map.put("adressline_one", object.getAdresslineOne());
			map.put("adressline_two", object.getAdresslineTwo());
			map.put("city", object.getCity());
			map.put("state", object.getState());


			// UPDATE never reads or refreshes the country. GPS gets the same null and refresh
			// handling as in CREATE.
			if(object.getGps() == null){
				map.put("gps_id", null);
			}else{
				try {
					helper.getSimpleDao(CacGps.class).refresh(object.getGps());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("gps_id", object.getGps().getServerId());
			}

			map.put("zipcode", object.getZipcode());
			break;
		default:
			break;
		}

		return map;
	}

	@Override
	public CacAddress getEntity(Map<String,String> pairs) throws TechnicalException{
		CacAddress obj = new CacAddress();

		obj.setServerId(pairs.get("id"));
		obj.setAdresslineOne(pairs.get("adressline_one"));
		obj.setAdresslineTwo(pairs.get("adressline_two"));
		obj.setCity(pairs.get("city"));
		obj.setState(pairs.get("state"));
		Object countryObj;
		String countryTmp = pairs.get("country_id");
		// For example, country_id "c7" is looked up as the CacCountry with server id "c7". A
		// VersionedEntity result is replaced by its base version, and a null result falls into the
		// else branch and is stored as null. If the key is absent, setCountry is never called.
		if(countryTmp != null){
			countryObj = helper.getSyncDao(CacCountry.class).queryForServerId(pairs.get("country_id"));
			CacCountry country = null;
			if(countryObj instanceof VersionedEntity){
				country = (CacCountry) ((VersionedEntity)countryObj).getBaseVersion();
			}else{
				country = (CacCountry) countryObj;
			}
			obj.setCountry(country);
		}
		Object gpsObj;
		String gpsTmp = pairs.get("gps_id");
		// gps_id is resolved to a CacGps by exactly the same rules as country_id.
		if(gpsTmp != null){
			gpsObj = helper.getSyncDao(CacGps.class).queryForServerId(pairs.get("gps_id"));
			CacGps gps = null;
			if(gpsObj instanceof VersionedEntity){
				gps = (CacGps) ((VersionedEntity)gpsObj).getBaseVersion();
			}else{
				gps = (CacGps) gpsObj;
			}
			obj.setGps(gps);
		}

		obj.setZipcode(pairs.get("zipcode"));
		// deleted_at is read here but is never written by getPairs.
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));

		return obj;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

}
