/*
 * Makes a CacCommentVersion from a CacComment by handing the sync type, transaction status,
 * creation date, creator and base comment to its constructor, then running copyVersionData on it
 * before returning it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class CacCommentConverter implements VersionConverterIfc<CacComment, CacCommentVersion> {

    @Override
    public CacCommentVersion convert(CacComment baseVersion, Date created, CasUser creator,
            CasSyncType type, CasTransactionStatus status) {

        CacCommentVersion version = new CacCommentVersion(type, status, created, creator,
                baseVersion);
        version.copyVersionData();
        return version;
    }
}
