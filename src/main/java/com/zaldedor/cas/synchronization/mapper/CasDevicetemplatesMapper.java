/*
 * Read-only mapper for device templates: posting and putting are refused and getPairs returns
 * null, so templates only arrive from the server. getEntity copies the id, title, language and
 * deletion time.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplates;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

public class CasDevicetemplatesMapper extends MapperImpl<CasDevicetemplates> {

	public CasDevicetemplatesMapper(DatabaseHelper helper) {
		super(helper);
	}

	/* Non Implemented */
	@Override
	public Boolean allowPOST() {
		return false;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Map<String, String> getPairs(CasDevicetemplates obj, Integer casSyncType)
			throws TechnicalException {
		// Returns null rather than an empty map for every sync type, consistent with allowPOST and
		// allowPUT both returning false.
		return null;
	}

	@Override
	public CasDevicetemplates getEntity(Map<String, String> pairs)
			throws TechnicalException {

		CasDevicetemplates obj = new CasDevicetemplates();
		obj.setServerId(pairs.get("id"));
		obj.setTitle(pairs.get("title"));
		// The server's text field fills the description.
		obj.setDescription(pairs.get("text"));
		obj.setLang(pairs.get("lang"));
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}
}
