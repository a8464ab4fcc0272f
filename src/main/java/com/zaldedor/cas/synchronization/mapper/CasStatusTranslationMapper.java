/*
 * Read-only mapper for per-language status texts. The incoming id is used as the parent status's
 * server id, so it both keys the CasStatus lookup and, combined with lang, forms this row's own
 * server id. Nothing is uploaded.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.orm.entity.versioned.CasStatusTranslation;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

public class CasStatusTranslationMapper extends
		MapperImpl<CasStatusTranslation> {

	public CasStatusTranslationMapper(DatabaseHelper helper) {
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
	public Map<String, String> getPairs(CasStatusTranslation obj,
			Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public CasStatusTranslation getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasStatusTranslation obj = new CasStatusTranslation();
		String tmp = null;

		// The row's server id is built from both id and lang by MapperUtils.getIdFrom, because id
		// alone is also used below as the parent status's key.
		obj.setServerId(MapperUtils.getIdFrom(pairs.get("id"),
				pairs.get("lang")));

		tmp = pairs.get("id");
		// A missing id leaves the parent status unset; a base version is preferred when the lookup
		// returns a VersionedEntity, and any other result is cast directly.
		if (tmp != null) {
			Object casStatusObj = helper.getSyncDao(CasStatus.class)
					.queryForServerId(tmp);
			CasStatus casStatus = null;
			if (casStatusObj instanceof VersionedEntity) {
				casStatus = (CasStatus) ((VersionedEntity) casStatusObj)
						.getBaseVersion();
			} else
				casStatus = (CasStatus) casStatusObj;

			obj.setCasStatus(casStatus);
		}

		obj.setName(pairs.get("name"));
		obj.setDescription(pairs.get("description"));
		obj.setLang(pairs.get("lang"));
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));
		return obj;
	}
}
