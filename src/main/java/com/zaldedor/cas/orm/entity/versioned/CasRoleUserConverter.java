/*
 * Turns a CasRoleUser into a new CasRoleUserVersion that carries the given update time, user, sync
 * type and transaction status, calls copyVersionData on it, and returns it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CasRoleUserConverter implements VersionConverterIfc<CasRoleUser, CasRoleUserVersion> {

	/**
	 * The constructor takes the arguments in another order: convert(ru, t, u, s, st) becomes new
	 * CasRoleUserVersion(s, st, t, u, ru). updatedBy here is the acting user, not the user field
	 * of the row.
	 */
	public CasRoleUserVersion convert(CasRoleUser baseVersion, 
			Date updatedAt, CasUser updatedBy, CasSyncType syncType, CasTransactionStatus transactionsStatus) {

		// create version entity
		CasRoleUserVersion casroleuserversion = new CasRoleUserVersion(syncType, transactionsStatus, updatedAt, updatedBy, baseVersion);

		casroleuserversion.copyVersionData();

		return casroleuserversion;
	}

}
