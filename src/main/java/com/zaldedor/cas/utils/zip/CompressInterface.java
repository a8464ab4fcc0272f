/*
 * Pairs a byte-array compressor with its inverse; CompressUtil indexes implementations by type
 * number.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.exception.TechnicalException;

interface CompressInterface {
	public byte[] compress(byte[] uncompressed) throws TechnicalException;

	public byte[] decompress(byte[] compressed) throws TechnicalException;
}
