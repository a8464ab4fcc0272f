/*
 * Turns a CacParty into a new CacPartyVersion that carries the given update time, user, sync type
 * and transaction status, calls copyVersionData on it, and returns it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacPartyConverter implements VersionConverterIfc<CacParty, CacPartyVersion> {

	/**
	 * The arguments reach the constructor in a different order: convert(p, t, u, s, st) becomes
	 * new CacPartyVersion(s, st, t, u, p).
	 */
	public CacPartyVersion convert(CacParty baseVersion, 
			Date updatedAt, CasUser updatedBy, CasSyncType syncType, CasTransactionStatus transactionsStatus) {

		// create version entity
		CacPartyVersion cacpartyversion = new CacPartyVersion(syncType, transactionsStatus, updatedAt, updatedBy, baseVersion);

		cacpartyversion.copyVersionData();

		return cacpartyversion;
	}

}
