package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies a server email-address row into cac_emailaddress. It resolves party_id to the local
 * cac_party row and converts isDefault and deleted_at. GET, PUT and POST all return true.
 */
public class CacEmailaddressSTDMapper extends AbstractServerToDeviceMapper {

	public CacEmailaddressSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {

		to.put("serverid", from.get("id"));
		// The column gets null when party_id is missing or when no cac_party row carries that
		// serverid yet.
		to.put("party_id", getIdForServerId("cac_party", from.get("party_id")));
		to.put("email", from.get("email"));
		to.put("isDefault", MapperUtils.parseBoolean(from.get("isDefault")));
		to.put("category", from.get("category"));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
	}

	@Override
	public String getTableName() {
		return "cac_emailaddress";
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
