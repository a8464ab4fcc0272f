/*
 * Turns a CacPhonenumber into a new CacPhonenumberVersion that carries the given update time,
 * user, sync type and transaction status, calls copyVersionData on it, and returns it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacPhonenumberConverter implements VersionConverterIfc<CacPhonenumber, CacPhonenumberVersion> {

	/**
	 * The argument order changes on the way: convert(n, t, u, s, st) becomes new
	 * CacPhonenumberVersion(s, st, t, u, n). updatedAt and updatedBy become the creation date and
	 * creating user.
	 */
	public CacPhonenumberVersion convert(CacPhonenumber baseVersion, 
			Date updatedAt, CasUser updatedBy, CasSyncType syncType, CasTransactionStatus transactionsStatus) {

		// create version entity
		CacPhonenumberVersion cacphonenumberversion = new CacPhonenumberVersion(syncType, transactionsStatus, updatedAt, updatedBy, baseVersion);

		cacphonenumberversion.copyVersionData();

		return cacphonenumberversion;
	}

}
