/*
 * Builds a CasStatusVersion from a CasStatus. The version constructor links the base and copies
 * its server id, then copyVersionData is called on the new version before it is returned.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CasStatusConverter implements VersionConverterIfc<CasStatus,CasStatusVersion>{

	@Override
	public CasStatusVersion convert(final CasStatus baseVersion, final Date created,
			final CasUser creator, final CasSyncType type, final CasTransactionStatus status) {
		
		CasStatusVersion version;
		// baseVersion must be non-null, because the VersionedEntity constructor reads its server
		// id.
		version = new CasStatusVersion(type, status, created, creator, baseVersion);
		version.copyVersionData();
		return version;
	}
	
}
