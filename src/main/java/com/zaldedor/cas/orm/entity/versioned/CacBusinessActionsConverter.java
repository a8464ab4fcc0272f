/*
 * Creates a CacBusinessActionsVersion for a CacBusinessActions by passing the sync type,
 * transaction status, creation date, creator and base entity to its constructor, then calls
 * copyVersionData before returning it; created and creator arrive as the constructor's updated and
 * updater.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacBusinessActionsConverter implements VersionConverterIfc<CacBusinessActions, CacBusinessActionsVersion> {

    @Override
    public CacBusinessActionsVersion convert(CacBusinessActions baseVersion, Date created,
            CasUser creator, CasSyncType type, CasTransactionStatus status) {

        CacBusinessActionsVersion version = new CacBusinessActionsVersion(type, status,
                created, creator, baseVersion);

        version.copyVersionData();
        return version;
    }
}
