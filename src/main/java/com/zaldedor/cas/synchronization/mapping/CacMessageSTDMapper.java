package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Maps a server message row into cac_message. Three references are swapped for local row ids from
 * cac_party, cas_user and cas_status, the dates and is_read are converted, and the text fields are
 * copied. GET and POST return true, and PUT returns false.
 */
public class CacMessageSTDMapper extends AbstractServerToDeviceMapper {

	public CacMessageSTDMapper(SQLiteDatabase aDb) {
		super(aDb);
	}

	@Override
	public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException {

		to.put("serverid", from.get("id"));
		to.put("message_text", from.get("message_text"));
		// Each lookup runs one query through getIdForServerId. A reference with no matching row,
		// or one absent from the server map, leaves its column null instead of failing.
		to.put("party_id", getIdForServerId("cac_party", from.get("party_id")));
		to.put("message_subject", from.get("message_subject"));
		to.put("message_type", from.get("message_type"));
		to.put("user_id", getIdForServerId("cas_user", from.get("user_id")));
		to.put("sender_fname", from.get("sender_fname"));
		to.put("status_id", getIdForServerId("cas_status", from.get("status_id")));
		to.put("sent_at", MapperUtils.parseDate(from.get("sent_at")));
		to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
		to.put("is_read", MapperUtils.parseBoolean(from.get("is_read")));

	}

	@Override
	public String getTableName() {
		return "cac_message";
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
