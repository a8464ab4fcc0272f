/*
 * Creates an unsaved CacLocationVersion from a CacLocation by passing the arguments on to the
 * version constructor and then calling copyVersionData.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacLocationConverter implements VersionConverterIfc<CacLocation, CacLocationVersion> {

    @Override
    public CacLocationVersion convert(CacLocation baseVersion, Date created, CasUser creator, CasSyncType type, CasTransactionStatus status) {
        // The argument order changes: convert(loc, d, u, t, s) yields new CacLocationVersion(t, s,
        // d, u, loc).
        CacLocationVersion version = new CacLocationVersion(type, status, created, creator, baseVersion);
        version.copyVersionData();
        return version;
    }

}
