/*
 * Creates an unsaved CacOccupationVersion from a CacOccupation by calling the version constructor
 * with reordered arguments and then copyVersionData. Nothing is saved here.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacOccupationConverter implements VersionConverterIfc<CacOccupation, CacOccupationVersion> {

    @Override
    public CacOccupationVersion convert(CacOccupation baseVersion, Date created, CasUser creator, CasSyncType type, CasTransactionStatus status) {
        // convert(occ, d, u, t, s) maps to new CacOccupationVersion(t, s, d, u, occ).
        CacOccupationVersion version = new CacOccupationVersion(type, status, created, creator, baseVersion);
        version.copyVersionData();
        return version;
    }

}
