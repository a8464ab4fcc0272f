/*
 * Read-only mapper for links between users and roles. getEntity resolves the user_id and group_id
 * server ids to local CasUser and CasRole rows through the sync DAOs, takes a versioned entity's
 * base version when one is found, and copies the deletion time. Nothing is uploaded, so getPairs
 * returns null.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CasRole;
import com.zaldedor.cas.orm.entity.versioned.CasRoleUser;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

public class CasRoleUserMapper extends MapperImpl<CasRoleUser> {

	public CasRoleUserMapper(DatabaseHelper helper) {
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
	public Map<String, String> getPairs(CasRoleUser obj, Integer casSyncType)
			throws TechnicalException {
		return null;
	}

	@Override
	public CasRoleUser getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasRoleUser obj = new CasRoleUser();
		obj.setServerId(pairs.get("id"));
		String tmp = pairs.get("user_id");
		// A missing user_id leaves the user unset; a lookup result that is not a VersionedEntity,
		// including null, is cast directly.
		if (tmp != null) {
			Object userObj = helper.getSyncDao(CasUser.class).queryForServerId(
					tmp);
			CasUser user = null;
			if (userObj instanceof VersionedEntity) {
				user = (CasUser) ((VersionedEntity) userObj).getBaseVersion();
			} else
				user = (CasUser) userObj;

			obj.setUser(user);
		}
		tmp = pairs.get("group_id");
		// group_id is resolved against CasRole and stored through setGroup; a missing key leaves
		// the group unset.
		if (tmp != null) {
			Object groupObj = helper.getSyncDao(CasRole.class).queryForServerId(
					tmp);
			CasRole group = null;
			if (groupObj instanceof VersionedEntity) {
				group = (CasRole) ((VersionedEntity) groupObj).getBaseVersion();
			} else
				group = (CasRole) groupObj;
			obj.setGroup(group);
		}

		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));

		return obj;
	}
}
