/*
 * Builds a CacAddressVersion from a CacAddress by giving its constructor the sync type,
 * transaction status, creation date, creator and base address, then running copyVersionData before
 * returning it. The creation date and creator fill the constructor's updated and updater
 * parameters.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacAddressConverter implements VersionConverterIfc<CacAddress, CacAddressVersion> {

    @Override
    public CacAddressVersion convert(CacAddress baseVersion, Date created,
            CasUser creator, CasSyncType type, CasTransactionStatus status) {

        CacAddressVersion version = new CacAddressVersion(type, status,
                created, creator, baseVersion);

        version.copyVersionData();
        return version;
    }
}
