/*
 * Identity algorithm for table slot 0: both methods return the very array they were given, making
 * it the baseline every other algorithm must beat.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.exception.TechnicalException;

class CompressionNone implements CompressInterface {

	@Override
	public byte[] compress(byte[] uncompressed) throws TechnicalException {
		return uncompressed;
	}

	@Override
	public byte[] decompress(byte[] compressed) throws TechnicalException {
		return compressed;
	}

}
