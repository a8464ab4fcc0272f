/*
 * Converts phone numbers to and from synchronization string maps, supporting create, update and
 * fetch. getPairs first refreshes the country, then builds either a create payload that names the
 * owning party or an update payload that carries the deletion time instead. getEntity resolves the
 * party_id and country_id server ids to local rows, using a versioned entity's base version when
 * one is returned. Keys with no value are sent as explicit nulls.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CacPhonenumberMapper extends MapperImpl<CacPhonenumber> {

	public CacPhonenumberMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return true;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Map<String, String> getPairs(CacPhonenumber obj, Integer casSyncType)
			throws TechnicalException {
		try {
			// The country refresh runs before the switch, for every sync type, and a SQLException
			// from it stops the mapping as a TechnicalException.
			helper.getSimpleDao(CacCountry.class).refresh(obj.getCountry());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		Map<String, String> pairs = new HashMap<String, String>();
		// CREATE and UPDATE differ in two keys: only CREATE sends party_id and only UPDATE sends
		// deleted_at; other sync types return an empty map.
		switch (casSyncType) {
		case CasSyncType.CREATE:
			pairs.put("id", obj.getServerId());
			if (obj.getParty() == null)
				pairs.put("party_id", null);
			else {
				try {
					// The owning party is reloaded so that its server id is read from the stored
					// row.
					helper.getSimpleDao(CacParty.class).refresh(obj.getParty());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				pairs.put("party_id", obj.getParty().getServerId());
			}
			pairs.put("number", obj.getNumber());
			pairs.put("isDefault", MapperUtils.formatBoolean(obj.getIsDefault()));
			pairs.put("category", obj.getCategory());
			CacCountry country = obj.getCountry();
			if (country != null) {
				pairs.put("country_id", country.getServerId());
			} else {
				pairs.put("country_id", null);
			}
			break;

		case CasSyncType.UPDATE:
			pairs.put("id", obj.getServerId());
			pairs.put("number", obj.getNumber());
			pairs.put("isDefault", MapperUtils.formatBoolean(obj.getIsDefault()));
			pairs.put("category", obj.getCategory());
			pairs.put("deleted_at", MapperUtils.formatDate(obj.getDeletedAt()));
			// This needs a new local name because the CREATE case already declares country, and
			// all cases share the scope of the switch block.
			CacCountry country2 = obj.getCountry();
			if (country2 != null) {
				pairs.put("country_id", country2.getServerId());
			} else {
				pairs.put("country_id", null);
			}
			break;

		default:
			break;
		}
		return pairs;
	}

	@Override
	public CacPhonenumber getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CacPhonenumber obj = new CacPhonenumber();
		obj.setServerId(pairs.get("id"));
		String tmp = pairs.get("party_id");
		// Without party_id the phone number stays without an owner; a lookup result that is not a
		// VersionedEntity, including null, is cast directly.
		if (tmp != null) {
			Object partyObj = helper.getSyncDao(CacParty.class)
					.queryForServerId(tmp);
			CacParty party = null;
			if (partyObj instanceof VersionedEntity) {
				party = (CacParty) ((VersionedEntity) partyObj).getBaseVersion();
			} else
				party = (CacParty) partyObj;

			obj.setParty(party);
		}
		obj.setNumber(pairs.get("number"));
		obj.setIsDefault(MapperUtils.parseBoolean(pairs.get("isDefault")));
		obj.setCategory(pairs.get("category"));
		tmp = pairs.get("country_id");
		if (tmp != null) {
			Object countryObj = helper.getSyncDao(CacCountry.class)
					.queryForServerId(tmp);
			CacCountry country = null;
			if (countryObj instanceof VersionedEntity) {
				country = (CacCountry) ((VersionedEntity) countryObj).getBaseVersion();
			} else
				country = (CacCountry) countryObj;

			obj.setCountry(country);
		}

		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}
}
