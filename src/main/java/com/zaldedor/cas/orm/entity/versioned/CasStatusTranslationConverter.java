/*
 * Creates a CasStatusTranslationVersion for a CasStatusTranslation, passing the creation date,
 * creator, sync type and transaction status on to the version constructor.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CasStatusTranslationConverter implements VersionConverterIfc<CasStatusTranslation,CasStatusTranslationVersion>{

	@Override
	public CasStatusTranslationVersion convert(final CasStatusTranslation baseVersion, final Date created,
			final CasUser creator, final CasSyncType type, final CasTransactionStatus status) {
		
		CasStatusTranslationVersion version;
		// The constructor sets parent to baseVersion and copies its server id, so a null
		// baseVersion fails here; copyVersionData runs only after that link exists.
		version = new CasStatusTranslationVersion(type, status, created, creator, baseVersion);
		version.copyVersionData();
		return version;
	}
	
}
