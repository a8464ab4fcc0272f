package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies a server occupation row into cac_occupation, with id as serverid, name as text and
 * deleted_at parsed. Only GET is allowed.
 */
public class CacOccupationSTDMapper extends AbstractServerToDeviceMapper {

	public CacOccupationSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public String getTableName() {
		return "cac_occupation";
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {
		// Only these three keys are read, so any extra field the server sends is logged by the
		// validating map as unused rather than stored.
		to.put("serverid", from.get("id"));
		to.put("name", from.get("name"));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
	}
	
	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

	@Override
	public Boolean allowPOST() {
		return false;
	}
	
}
