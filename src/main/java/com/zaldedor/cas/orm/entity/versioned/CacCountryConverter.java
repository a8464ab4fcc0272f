/*
 * Turns a CacCountry into a CacCountryVersion: the constructor receives the sync type, transaction
 * status, creation date, creator and base country, and copyVersionData runs on the new version
 * before it is returned.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacCountryConverter implements VersionConverterIfc<CacCountry, CacCountryVersion> {

    @Override
    public CacCountryVersion convert(CacCountry baseVersion, Date created, CasUser creator,
            CasSyncType type, CasTransactionStatus status) {

        CacCountryVersion version = new CacCountryVersion(type, status, created, creator,
                baseVersion);

        version.copyVersionData();
        return version;
    }
}
