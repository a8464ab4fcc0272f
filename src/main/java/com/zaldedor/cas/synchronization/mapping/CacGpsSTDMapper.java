package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies a server GPS row into cac_gps. The three coordinates are converted with
 * MapperUtils.parseDouble, is_verified with parseBoolean and deleted_at with parseDate, while type
 * stays a string. All three flags return true.
 */
public class CacGpsSTDMapper extends AbstractServerToDeviceMapper {

	public CacGpsSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {
		// Addresses find their GPS point through this serverid, so cac_address.gps_id resolves to
		// the cac_gps row that carries the same value.
		to.put("serverid", from.get("id"));
		to.put("longitude", MapperUtils.parseDouble(from.get("longitude")));
		to.put("latitude", MapperUtils.parseDouble(from.get("latitude")));
		to.put("elevation", MapperUtils.parseDouble(from.get("elevation")));
		to.put("type", from.get("type"));
		to.put("is_verified", MapperUtils.parseBoolean(from.get("is_verified")));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
	}

	@Override
	public String getTableName() {
		return "cac_gps";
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
