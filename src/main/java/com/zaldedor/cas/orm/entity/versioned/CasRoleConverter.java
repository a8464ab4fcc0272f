/*
 * Turns a CasRole into a new CasRoleVersion that carries the given update time, user, sync type
 * and transaction status, calls copyVersionData on it, and returns it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CasRoleConverter implements VersionConverterIfc<CasRole, CasRoleVersion> {

	/**
	 * The arguments are reordered for the constructor: convert(r, t, u, s, st) becomes new
	 * CasRoleVersion(s, st, t, u, r).
	 */
	public CasRoleVersion convert(CasRole baseVersion, 
			Date updatedAt, CasUser updatedBy, CasSyncType syncType, CasTransactionStatus transactionsStatus) {

		// create version entity
		CasRoleVersion casroleversion = new CasRoleVersion(syncType, transactionsStatus, updatedAt, updatedBy, baseVersion);

		casroleversion.copyVersionData();

		return casroleversion;
	}

}
