/*
 * Converts CacMessage entities to outgoing field maps for creation, and builds them back from
 * incoming maps. POST and GET are allowed but PUT is not, which matches getPairs returning null
 * for UPDATE. Outgoing, the linked party and user are refreshed through their DAOs and sent as
 * server ids. Incoming, party_id, user_id and status_id are each resolved to a local record by
 * server id, and a VersionedEntity result is unwrapped to its base version. Sender name, status,
 * send time and deletion time are only read in and never sent.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps fields from incoming data to CacMessage and
 * vice-versa for each sync type
 * 
 */
public class CacMessageMapper extends MapperImpl<CacMessage> {

	public CacMessageMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Only CREATE produces fields. UPDATE returns null, other types return an empty map, and
	 * a null casSyncType throws NullPointerException.
	 */
	@Override
	public Map<String, String> getPairs(CacMessage object,Integer casSyncType) throws TechnicalException{
		Map<String, String> map = new HashMap<String, String>();

		switch (casSyncType) {
		case CasSyncType.CREATE:
			map.put("id", object.getServerId());

			map.put("message_text", object.getMessageText());
			// A missing party or user still puts its key with a null value, so a CREATE map always
			// contains both party_id and user_id.
			if(object.getParty() == null){
				map.put("party_id", null);
			}else{
				// A refresh that throws SQLException stops the whole mapping as a
				// TechnicalException. The party is refreshed before the user, so a party failure
				// means the user is never read.
				try {
					helper.getSimpleDao(CacParty.class).refresh(object.getParty());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("party_id", object.getParty().getServerId());
			}
			map.put("message_subject", object.getMessageSubject());
			map.put("message_type", object.getMessageType());
			if(object.getUser() == null){
				map.put("user_id", null);
			}else{
				try {
					helper.getSimpleDao(CasUser.class).refresh(object.getUser());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("user_id", object.getUser().getServerId());
			}
			break;
		case CasSyncType.UPDATE:
			return null;
		default:
			break;
		}

		return map;
	}

	@Override
	public CacMessage getEntity(Map<String,String> pairs) throws TechnicalException{
		CacMessage obj = new CacMessage();

		obj.setServerId(pairs.get("id"));
		obj.setMessageText(pairs.get("message_text"));
		Object partyObj;
		String partyTmp = pairs.get("party_id");
		// The party, user and status lookups all follow one rule. An absent key leaves the field
		// unset, a VersionedEntity result is unwrapped to its base version, and a null result is
		// stored as null. For example, a map with party_id "p1" but no user_id or status_id sets
		// only the party.
		if(partyTmp != null){
			partyObj = helper.getSyncDao(CacParty.class).queryForServerId(pairs.get("party_id"));
			CacParty party = null;
			if(partyObj instanceof VersionedEntity){
				party = (CacParty) ((VersionedEntity)partyObj).getBaseVersion();
			}else{
				party = (CacParty) partyObj;
			}
			obj.setParty(party);
		}
		obj.setMessageSubject(pairs.get("message_subject"));
		obj.setMessageType(pairs.get("message_type"));
		Object userObj;
		String userTmp = pairs.get("user_id");
		if(userTmp != null){
			userObj = helper.getSyncDao(CasUser.class).queryForServerId(pairs.get("user_id"));
			CasUser user = null;
			if(userObj instanceof VersionedEntity){
				user = (CasUser) ((VersionedEntity)userObj).getBaseVersion();
			}else{
				user = (CasUser) userObj;
			}
			obj.setUser(user);
		}
		obj.setSenderFname(pairs.get("sender_fname"));
		Object aStatusObj;
		String aStatusTmp = pairs.get("status_id");
		if(aStatusTmp != null){
			aStatusObj = helper.getSyncDao(CasStatus.class).queryForServerId(pairs.get("status_id"));
			CasStatus aStatus = null;
			if(aStatusObj instanceof VersionedEntity){
				aStatus = (CasStatus) ((VersionedEntity)aStatusObj).getBaseVersion();
			}else{
				aStatus = (CasStatus) aStatusObj;
			}
			obj.setAStatus(aStatus);
		}
		obj.setSentAt(MapperUtils.parseDate(pairs.get("sent_at")));
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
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
