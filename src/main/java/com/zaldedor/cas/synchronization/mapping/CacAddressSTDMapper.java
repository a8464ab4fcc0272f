/*
 * Turns one server address row into column values for cac_address. Text fields are copied, id is
 * stored as serverid and deleted_at is parsed by MapperUtils. The country and GPS references are
 * replaced by local row ids. GET, PUT and POST all return true.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CacAddressSTDMapper extends AbstractServerToDeviceMapper {

	public CacAddressSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {

		to.put("serverid", from.get("id"));
		to.put("adressline_one", from.get("adressline_one"));
		to.put("adressline_two", from.get("adressline_two"));
		to.put("city", from.get("city"));
		to.put("state", from.get("state"));
		// getIdForServerId finds the row whose serverid equals the given value and returns its
		// local id. It returns null when the reference is absent, so a country not yet stored maps
		// to null.
		to.put("country_id", getIdForServerId("cac_country", from.get("country_id")));
		to.put("gps_id", getIdForServerId("cac_gps", from.get("gps_id")));
		to.put("zipcode", from.get("zipcode"));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
	}

	@Override
	public String getTableName() {
		return "cac_address";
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
