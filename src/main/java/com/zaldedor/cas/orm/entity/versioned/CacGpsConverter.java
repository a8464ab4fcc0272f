/*
 * Turns a CacGps into an unsaved CacGpsVersion by calling the version constructor and then
 * copyVersionData. Nothing is written to the database here.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacGpsConverter implements VersionConverterIfc<CacGps, CacGpsVersion> {

    @Override
    public CacGpsVersion convert(CacGps baseVersion, Date created, CasUser creator, CasSyncType type, CasTransactionStatus status) {
        // convert's base-first argument list is reordered to type, status, created, creator, base.
        CacGpsVersion version = new CacGpsVersion(type, status, created, creator, baseVersion);
        version.copyVersionData();
        return version;
    }

}
