package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies a server country row into cac_country. Only deleted_at is converted, while code and the
 * phone fields stay strings. Only GET is allowed.
 */
public class CacCountrySTDMapper extends AbstractServerToDeviceMapper {

	public CacCountrySTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {
		// The address and translation mappers look up cac_country by serverid, so this value is
		// what their country references resolve against.
		to.put("serverid", from.get("id"));
		to.put("code", from.get("code"));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
		to.put("phone_int_prefix", from.get("phone_int_prefix"));
		to.put("phone_format_mobile", from.get("phone_format_mobile"));
	}

	@Override
	public String getTableName() {
		return "cac_country";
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
