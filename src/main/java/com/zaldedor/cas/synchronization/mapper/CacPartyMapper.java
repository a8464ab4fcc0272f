/*
 * Converts CacParty entities to and from the flat string maps used for synchronization, through
 * the MapperImpl contract of allow flags, getPairs and getEntity. Outgoing, only updates are
 * encoded: scalar fields are copied, and each reference (location, address, picture) is refreshed
 * through its DAO and then sent by server id. Incoming, the server ids in the map are resolved to
 * local rows through the sync DAOs, and a versioned entity's base version is used when one is
 * returned. Both directions go through the DatabaseHelper held by MapperImpl.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacAddress;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CacPartyMapper extends MapperImpl<CacParty> {

	public CacPartyMapper(DatabaseHelper helper) {
		super(helper);
	}

	/* Non Implemented */
	@Override
	public Boolean allowPOST() {
		// Returning false here matches getPairs, whose CREATE branch yields null, so parties are
		// never posted.
		return false;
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
	public Map<String, String> getPairs(CacParty obj, Integer casSyncType)
			throws TechnicalException {
		Map<String, String> pairs = new HashMap<String, String>();
		// The sync type picks the payload: CREATE gives null, UPDATE a filled map, and any other
		// value an empty map.
		switch (casSyncType) {
		case CasSyncType.CREATE:
			/* Not implemented */
			return null;

		case CasSyncType.UPDATE:
			pairs.put("id", obj.getServerId());
			pairs.put("first_name", obj.getFirstName());
			pairs.put("last_name", obj.getLastName());
			pairs.put("middle_name", obj.getMiddleName());
			pairs.put("date_of_birth", MapperUtils.formatDate(obj.getDateOfBirth()));
			pairs.put("place_of_birth", obj.getPlaceOfBirth());
			// A missing reference is still sent as an explicit key with a null value, which
			// HashMap allows, so the receiver gets the key with no value rather than no key at
			// all.
			if (obj.getLocation() == null)
				pairs.put("location_id", null);
			else {
				try {
					// The referenced location is reloaded before its server id is read, so the id
					// comes from the stored row; a SQLException here aborts the whole mapping as a
					// TechnicalException.
					helper.getSimpleDao(CacLocation.class).refresh(
							obj.getLocation());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				pairs.put("location_id", obj.getLocation().getServerId());
			}
			if (obj.getAddress() == null)
				pairs.put("address_id", null);
			else {
				try {
					helper.getSimpleDao(CacAddress.class).refresh(
							obj.getAddress());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				pairs.put("address_id", obj.getAddress().getServerId());
			}
			pairs.put("culture_id", obj.getCultureId());
			if (obj.getPicture() == null)
				pairs.put("picture_id", null);
			else {
				try {
					helper.getSimpleDao(CasBinary.class).refresh(
							obj.getPicture());
				} catch (SQLException e) {
					throw new TechnicalException(e);
				}
				pairs.put("picture_id", obj.getPicture().getServerId());
			}
			break;

		default:
			break;
		}
		return pairs;
	}

	@Override
	public CacParty getEntity(Map<String, String> pairs)
			throws TechnicalException {
		// This also reads business_id, auth and deleted_at, which getPairs never sends, so these
		// fields only flow from the server to the device.
		CacParty obj = new CacParty();
		String tmp = null;

		obj.setServerId(pairs.get("id"));
		obj.setBusinessId(pairs.get("business_id"));
		obj.setFirstName(pairs.get("first_name"));
		obj.setLastName(pairs.get("last_name"));
		obj.setMiddleName(pairs.get("middle_name"));
		obj.setDateOfBirth(MapperUtils.parseDate(pairs.get("date_of_birth")));
		obj.setPlaceOfBirth(pairs.get("place_of_birth"));
		obj.setAuth(pairs.get("auth"));
		tmp = pairs.get("location_id");
		// An absent location_id leaves the location unset. A VersionedEntity result is replaced by
		// its base version so the party points at the base row; any other result, including null,
		// is cast as is.
		if (tmp != null) {
			Object locationObj = helper.getSyncDao(CacLocation.class)
					.queryForServerId(tmp);
			CacLocation location = null;
			if (locationObj instanceof VersionedEntity) {
				location = (CacLocation) ((VersionedEntity) locationObj)
						.getBaseVersion();
			} else
				location = (CacLocation) locationObj;

			obj.setLocation(location);
		}
		tmp = pairs.get("address_id");
		if (tmp != null) {
			Object addressObj = helper.getSyncDao(CacAddress.class)
					.queryForServerId(tmp);
			CacAddress address = null;
			if (addressObj instanceof VersionedEntity) {
				address = (CacAddress) ((VersionedEntity) addressObj)
						.getBaseVersion();
			} else
				address = (CacAddress) addressObj;

			obj.setAddress(address);
		}
		obj.setCultureId(pairs.get("culture_id"));
		tmp = pairs.get("picture_id");
		if (tmp != null) {
			Object pictureObj = helper.getSyncDao(CasBinary.class)
					.queryForServerId(tmp);
			CasBinary picture = null;
			if (pictureObj instanceof VersionedEntity) {
				picture = (CasBinary) ((VersionedEntity) pictureObj)
						.getBaseVersion();
			} else
				picture = (CasBinary) pictureObj;

			obj.setPicture(picture);
		}
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}
}
