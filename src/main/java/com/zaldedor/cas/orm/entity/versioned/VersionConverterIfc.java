package com.zaldedor.cas.orm.entity.versioned;

import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * Converts B to V.
 * 
 * @param <B>
 *            base-version
 * @param <V>
 *            sub-version
 */
public interface VersionConverterIfc<B, V extends VersionIfc<B>> 
		extends Serializable {

	/**
	 * Converts a base-Version into a new Version.
	 */
	V convert(final B baseVersion ,final Date created ,final CasUser creator, final CasSyncType type, final CasTransactionStatus status);
}
