/*
 * Maps system messages. Outgoing, only the id and the received and read flags are sent, whatever
 * the sync type. Incoming, the id, the sent time and the message text are read.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CacSystemMessageMapper extends MapperImpl<CacSystemMessage> {

	/**
	 * No time zone is set on this pattern, so sent_at is read in the JVM default zone, unlike
	 * CasUserMapper, which parses in GMT. One formatter instance serves every getEntity call on
	 * this mapper.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public CacSystemMessageMapper(DatabaseHelper helper) {
		super(helper);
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

	@Override
	public Map<String, String> getPairs(CacSystemMessage msg, Integer casSyncType)
			throws TechnicalException {
		Map<String, String> pairs = new HashMap<String, String>();
		pairs.put("id", msg.getServerId());

		pairs.put("is_received", fromBool(msg.getIsReceived()));
		pairs.put("is_read", fromBool(msg.getIsRead()));

		return pairs;
	}

	@Override
	public CacSystemMessage getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CacSystemMessage sm = new CacSystemMessage();
		sm.setServerId(pairs.get("id"));

		try {
			// A sent_at that does not match the pattern raises ParseException, which is rethrown
			// as TechnicalException.
			sm.setSent(sdf2.parse(pairs.get("sent_at")));
		} catch (ParseException e) {
			throw new TechnicalException(e);
		}
		sm.setMessage(pairs.get("message"));
		return sm;
	}

}
