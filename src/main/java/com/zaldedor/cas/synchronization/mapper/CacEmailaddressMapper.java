/*
 * Converts CacEmailaddress entities to outgoing field maps and back, with GET, POST and PUT all
 * allowed. The owning party travels as its server id. Outgoing, that id is read after the party is
 * refreshed through its DAO. Incoming, it is resolved to the local CacParty by server id. The
 * isDefault flag and deleted_at pass through the MapperUtils format and parse helpers in each
 * direction.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps fields from incoming data to CacEmailaddress and
 * vice-versa for each sync type
 *
 */
public class CacEmailaddressMapper extends MapperImpl<CacEmailaddress> {

	public CacEmailaddressMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * CREATE sends party_id but not deleted_at; UPDATE omits party_id and adds deleted_at. Other
	 * types yield an empty map, and a null casSyncType throws NullPointerException.
	 */
	@Override
	public Map<String, String> getPairs(CacEmailaddress object,Integer casSyncType) throws TechnicalException{
		Map<String, String> map = new HashMap<String, String>();

		switch (casSyncType) {
		case CasSyncType.CREATE:
			map.put("id", object.getServerId());
			// A missing party still puts party_id with a null value, so a CREATE map always has
			// that key.
			if(object.getParty() == null){
				map.put("party_id", null);
			}else{
				// A SQLException from the refresh stops the mapping and is rethrown as
				// TechnicalException.
				try {
					helper.getSimpleDao(CacParty.class).refresh(object.getParty());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				map.put("party_id", object.getParty().getServerId());
			}

			map.put("email", object.getEmail());
			map.put("isDefault", MapperUtils.formatBoolean(object.getIsDefault()));
			map.put("category", object.getCategory());
			break;
		// UPDATE leaves out the party link entirely. The deleted_at key is always put, whatever
		// formatDate returns for the entity's deletion date.
		case CasSyncType.UPDATE:
			map.put("id", object.getServerId());

			map.put("email", object.getEmail());
			map.put("isDefault", MapperUtils.formatBoolean(object.getIsDefault()));
			map.put("category", object.getCategory());
			map.put("deleted_at", MapperUtils.formatDate(object.getDeletedAt()));
			break;
		default:
			break;
		}

		return map;
	}

	@Override
	public CacEmailaddress getEntity(Map<String,String> pairs) throws TechnicalException{
		CacEmailaddress obj = new CacEmailaddress();

		obj.setServerId(pairs.get("id"));
		Object partyObj;
		String partyTmp = pairs.get("party_id");
		// For example, party_id "p3" is looked up as the CacParty with server id "p3" and stored,
		// unwrapped to its base version if versioned. Without party_id, the party is left unset.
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
		obj.setEmail(pairs.get("email"));
		obj.setIsDefault(MapperUtils.parseBoolean(pairs.get("isDefault")));
		obj.setCategory(pairs.get("category"));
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
		return true;
	}

}
