/*
 * Fills CompressUtil's bzip2 slot using the Apache Commons Compress streams, working entirely in
 * memory.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

class CompressionBZip2 implements CompressInterface {
	@Override
	public byte[] compress(byte[] uncompressed) throws TechnicalException {
		try {
			// The size is only an initial capacity; the buffer grows as needed.
			ByteArrayOutputStream outputArr = new ByteArrayOutputStream(uncompressed.length);

			BZip2CompressorOutputStream output = new BZip2CompressorOutputStream(outputArr);
			output.write(uncompressed);
			// close must run before toByteArray because it writes the final compressed block.
			output.close();
		    return outputArr.toByteArray();
		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public byte[] decompress(byte[] compressed) throws TechnicalException {
		try {
			BZip2CompressorInputStream input = new BZip2CompressorInputStream(
					new ByteArrayInputStream(compressed));
			ByteArrayOutputStream output = new ByteArrayOutputStream(compressed.length*2);
			byte buf[] = new byte[4 * 1024];
			int len;
			// Reads 4 KiB at a time until the decompressor signals end of data with -1. Corrupt
			// input surfaces as IOException and becomes TechnicalException.
			while((len = input.read(buf)) != -1){
				output.write(buf, 0, len);
			}
			input.close();
			output.close();
			return output.toByteArray();
		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}
}
