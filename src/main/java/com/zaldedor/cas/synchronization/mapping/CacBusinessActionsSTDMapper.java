package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Maps a server business-action row into cac_business_actions. id goes to serverid, name is
 * copied, and the four flag strings are converted by MapperUtils.parseBoolean. All three flags
 * return false.
 */
public class CacBusinessActionsSTDMapper extends AbstractServerToDeviceMapper {

	public CacBusinessActionsSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {
		// Every key read here is recorded by the validating map that the base class passes in, so
		// a server field outside these six is logged as unused.
		to.put("serverid", from.get("id"));
		to.put("name", from.get("name"));
		to.put("is_active", MapperUtils.parseBoolean(from.get("is_active")));
		to.put("is_limited", MapperUtils.parseBoolean(from.get("is_limited")));
		to.put("req_cus_auth", MapperUtils.parseBoolean(from.get("req_cus_auth")));
		to.put("req_user_auth", MapperUtils.parseBoolean(from.get("req_user_auth")));
	}

	@Override
	public String getTableName() {
		return "cac_business_actions";
	}

	@Override
	public Boolean allowGET() {
		return false;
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
