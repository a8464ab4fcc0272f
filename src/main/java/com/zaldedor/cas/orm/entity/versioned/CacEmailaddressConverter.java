/*
 * Builds an unsaved CacEmailaddressVersion from a CacEmailaddress by reordering the arguments for
 * the version constructor and then calling copyVersionData.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacEmailaddressConverter implements VersionConverterIfc<CacEmailaddress, CacEmailaddressVersion> {

    @Override
    public CacEmailaddressVersion convert(CacEmailaddress baseVersion, Date created, CasUser creator, CasSyncType type, CasTransactionStatus status) {
        // The arguments change order: convert(addr, d, u, t, s) becomes new
        // CacEmailaddressVersion(t, s, d, u, addr).
        CacEmailaddressVersion version = new CacEmailaddressVersion(type, status, created, creator, baseVersion);
        version.copyVersionData();
        return version;
    }

}
