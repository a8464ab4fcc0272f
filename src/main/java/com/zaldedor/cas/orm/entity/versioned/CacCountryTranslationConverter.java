/*
 * Creates a CacCountryTranslationVersion for a CacCountryTranslation by passing the sync type,
 * transaction status, creation date, creator and base translation to its constructor, then calls
 * copyVersionData before returning it; created and creator fill the constructor's updated and
 * updater parameters.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacCountryTranslationConverter implements VersionConverterIfc<CacCountryTranslation, CacCountryTranslationVersion> {

    @Override
    public CacCountryTranslationVersion convert(CacCountryTranslation baseVersion, Date created,
            CasUser creator, CasSyncType type, CasTransactionStatus status) {

        CacCountryTranslationVersion version = new CacCountryTranslationVersion(type, status,
                created, creator, baseVersion);

        version.copyVersionData();
        return version;
    }
}
