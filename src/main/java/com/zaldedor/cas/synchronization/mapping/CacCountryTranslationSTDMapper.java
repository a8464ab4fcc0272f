package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Maps one translated country name into cac_country_translation and links it to its country's
 * local row. Only GET is allowed.
 */
public class CacCountryTranslationSTDMapper extends AbstractServerToDeviceMapper {

	public CacCountryTranslationSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {
		// Row id built from the country id and the language
		to.put("serverid", MapperUtils.getIdFrom(from.get("id"), from.get("lang")));
		// The server id is read twice: once combined with lang for this row's serverid, and once
		// to find the parent country. The validating map only records usage, so the repeated read
		// is harmless.
		to.put("cac_country_id", getIdForServerId("cac_country", from.get("id")));
		to.put("name", from.get("name"));
		to.put("lang", from.get("lang"));
	}

	@Override
	public String getTableName() {
		return "cac_country_translation";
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
