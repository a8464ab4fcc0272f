package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copies a server comment row into cac_comment, parsing created_at and deleted_at through
 * MapperUtils.parseDate. GET and POST return true, and PUT returns false.
 */
public class CacCommentSTDMapper extends AbstractServerToDeviceMapper {

	public CacCommentSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {

		to.put("serverid", from.get("id"));
		to.put("content", from.get("content"));
		// created_by is copied as the server string; it is not resolved through getIdForServerId.
		to.put("created_by", from.get("created_by"));
		to.put("created_at", MapperUtils.parseDate(from.get("created_at")));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
		// The server's type field is stored under the column name atype, so the key differs on
		// each side.
		to.put("atype", from.get("type"));

	}

	@Override
	public String getTableName() {
		return "cac_comment";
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
		return false;
	}

}
