/*
 * Converts CacGps coordinates to outgoing field maps and back, with GET, POST and PUT allowed.
 * Outgoing, the three doubles, the verification flag and the deletion date become strings through
 * the MapperUtils format helpers. Incoming, the matching parse helpers turn them back. GPS records
 * are also referenced by server id from CacAddressMapper, which sends and resolves gps_id.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacGps;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maps fields from incoming data to CacGps and
 * vice-versa for each sync type
 *
 */
public class CacGpsMapper extends MapperImpl<CacGps> {

	public CacGpsMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * CREATE and UPDATE send the same fields. Other types
	 * yield an empty map, and a null casSyncType throws NullPointerException.
	 */
	@Override
	public Map<String, String> getPairs(CacGps object,Integer casSyncType) throws TechnicalException{
		Map<String, String> map = new HashMap<String, String>();

		switch (casSyncType) {
		// CREATE and UPDATE put the same seven keys, so a change to one branch must be mirrored in
		// the other to keep the two payloads identical.
		case CasSyncType.CREATE:
			map.put("id", object.getServerId());

			map.put("longitude", MapperUtils.formatDouble(object.getLongitude()));
			map.put("latitude", MapperUtils.formatDouble(object.getLatitude()));
			map.put("elevation", MapperUtils.formatDouble(object.getElevation()));
			map.put("type", object.getAType());
			map.put("is_verified", MapperUtils.formatBoolean(object.getIsVerified()));
			// Unlike CacEmailaddressMapper, this mapper sends deleted_at on CREATE as well as on
			// UPDATE.
			map.put("deleted_at", MapperUtils.formatDate(object.getDeletedAt()));
			break;
		case CasSyncType.UPDATE:
			map.put("id", object.getServerId());

			map.put("longitude", MapperUtils.formatDouble(object.getLongitude()));
			map.put("latitude", MapperUtils.formatDouble(object.getLatitude()));
			map.put("elevation", MapperUtils.formatDouble(object.getElevation()));
			map.put("type", object.getAType());
			map.put("is_verified", MapperUtils.formatBoolean(object.getIsVerified()));
			map.put("deleted_at", MapperUtils.formatDate(object.getDeletedAt()));
			break;
		default:
			break;
		}

		return map;
	}

	@Override
	public CacGps getEntity(Map<String,String> pairs) throws TechnicalException{
		CacGps obj = new CacGps();

		// Reads back exactly the seven keys that getPairs writes, using the parse counterpart of
		// each format helper.
		obj.setServerId(pairs.get("id"));

		obj.setLongitude(MapperUtils.parseDouble(pairs.get("longitude")));
		obj.setLatitude(MapperUtils.parseDouble(pairs.get("latitude")));
		obj.setElevation(MapperUtils.parseDouble(pairs.get("elevation")));
		obj.setAType(pairs.get("type"));
		obj.setIsVerified(MapperUtils.parseBoolean(pairs.get("is_verified")));
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return true;
	}

}
