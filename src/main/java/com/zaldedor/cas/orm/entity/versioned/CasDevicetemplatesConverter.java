/*
 * Turns a CasDevicetemplates row into a new CasDevicetemplatesVersion that carries the given
 * update time, user, sync type and transaction status, calls copyVersionData on it, and returns
 * it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CasDevicetemplatesConverter implements VersionConverterIfc<CasDevicetemplates, CasDevicetemplatesVersion> {

	/**
	 * The constructor gets the arguments in another order: convert(d, t, u, s, st) becomes new
	 * CasDevicetemplatesVersion(s, st, t, u, d). The update time and user become the creation date
	 * and user.
	 */
	public CasDevicetemplatesVersion convert(CasDevicetemplates baseVersion, 
			Date updatedAt, CasUser updatedBy, CasSyncType syncType, CasTransactionStatus transactionsStatus) {

		// create version entity
		CasDevicetemplatesVersion casdevicetemplatesversion = new CasDevicetemplatesVersion(syncType, transactionsStatus, updatedAt, updatedBy, baseVersion);

		casdevicetemplatesversion.copyVersionData();

		return casdevicetemplatesversion;
	}

}
