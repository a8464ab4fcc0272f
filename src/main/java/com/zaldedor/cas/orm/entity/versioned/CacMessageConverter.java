/*
 * Produces an unsaved CacMessageVersion from a CacMessage. It calls the version constructor with
 * the arguments reordered and then runs copyVersionData.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacMessageConverter implements VersionConverterIfc<CacMessage, CacMessageVersion> {

    @Override
    public CacMessageVersion convert(CacMessage baseVersion, Date created, CasUser creator, CasSyncType type, CasTransactionStatus status) {
        // convert(msg, d, u, t, s) becomes new CacMessageVersion(t, s, d, u, msg).
        CacMessageVersion version = new CacMessageVersion(type, status, created, creator, baseVersion);
        version.copyVersionData();
        return version;
    }

}
