/*
 * Compresses a byte array in two passes, each time trying every registered algorithm and keeping
 * the shortest result. Both chosen algorithms are recorded in a single header byte so decompress
 * can undo the passes in reverse. The static table maps a four-bit type number to its
 * CompressInterface implementation. Both public methods lock on that table, so only one
 * compression or decompression runs at a time.
 */
package com.zaldedor.cas.utils.zip;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

/**
 * Utility to compress and decompress data.
 */
public class CompressUtil {
	private CompressUtil() {
	}

	/**
	 * Output of one pass: the winning table index and its bytes.
	 */
	private static class CompressResult {
		int compressType;
		byte[] compressed;
	}

	// Index in this table is the compression type stored in the header byte.
	private static CompressInterface table[] = new CompressInterface[16];
	static {
		// There are sixteen slots because a type must fit in four bits of the header. Moving an
		// algorithm to another index changes how earlier compressed data decodes.
		table[0] = new CompressionNone(); // fastest algorithm
		table[1] = new CompressionDeflate();
		table[2] = new CompressionGZIP();
		table[3] = new CompressionBZip2();
		table[4] = new CompressionSmaz();

		// Remaining entries are unused.
		table[5] = null;
		table[6] = null;
		table[7] = null;
		table[8] = null;
		table[9] = null;
		table[10] = null;
		table[11] = null;
		table[12] = null;
		table[13] = null;
		table[14] = null;
		table[15] = null;
	}

	/**
	 * Compress given data twice, each time using the compression with best result.
	 *
	 * @param uncompressed
	 *            data to compress.
	 * @return compressed data
	 */
	public static byte[] compress(byte uncompressed[]) throws TechnicalException {
		byte[] ret;
		synchronized (table) {
			if (uncompressed == null) {
				throw new IllegalArgumentException("Argumnet cannot be null");
			}

			// The second pass runs on the first pass's output. Type 0 returns its input unchanged
			// and is always the first candidate, so no pass is longer than its input and the
			// result is at most one byte longer than uncompressed.
			CompressResult result1 = findBestCompression(uncompressed);
			CompressResult result2 = findBestCompression(result1.compressed);
			ret = new byte[result2.compressed.length+1];
			// The first type goes in the high nibble and the second in the low one. A Deflate pass
			// followed by no further gain gives (1 << 4) | 0 = 0x10.
			ret[0] = (byte) (result1.compressType << 4 & 0xf0);
			ret[0] |= (byte) (result2.compressType & 0xf);
			SLog.e("Compression Type 1: " + result1.compressType);
			SLog.e("Compression Type 2: " + result2.compressType);

			System.arraycopy(result2.compressed, 0, ret, 1, result2.compressed.length);
			// Example: 1000 bytes ending as 301 gives (1000 - 301) * 100 / 1000 = 69.9 percent.
			// For empty input both passes pick type 0, the output is the single header byte 0x00,
			// and this float division by zero gives negative infinity rather than throwing.
			float compressionLevel = (float)(uncompressed.length - ret.length)*100f/(float)uncompressed.length;
			SLog.e("Compression Type byte: "+ret[0]+" with compression of "+compressionLevel+" %");
		}
		return ret;
	}

	/**
	 * Starts from type 0 and replaces the candidate only with a strictly shorter output, so on
	 * ties the lower index wins; empty slots are skipped.
	 */
	private static CompressResult findBestCompression(byte[] uncompressed) throws TechnicalException {
		CompressResult result = new CompressResult();
		result.compressType = 0;
		result.compressed = table[0].compress(uncompressed);
		SLog.e("Compression type: " + result.compressType + " length: " + result.compressed.length);

		// finds most compressed data.
		for (int type = 1; type < table.length; type++) {
			if(table[type] == null)
				continue;
			
			byte[] compressed = table[type].compress(uncompressed);
			SLog.e("Compression type: " + type + " length: " + compressed.length);

			if (compressed.length < result.compressed.length) {
				result.compressType = type;
				result.compressed = compressed;
			}
		}
		SLog.i("Compression best type: " + result.compressType);
		return result;
	}

	/**
	 * Equal when both are null, or when lengths and every byte match; exactly one null gives
	 * false.
	 */
	private static boolean compareArrays(byte a1[], byte a2[]) {
		if (a1 == null && a2 == null) {
			return true;
		}

		if (a1 == null || a2 == null) {
			return false;
		}

		if (a1.length != a2.length) {
			return false;
		}

		for (int i = 0; i < a1.length; i++) {
			if (a1[i] != a2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decompress given data.
	 *
	 * @param compressed
	 *            data produced by {@link #compress(byte[])}.
	 * @return decompressed data
	 */
	public static byte[] decompress(byte[] compressed)
			throws TechnicalException {
		synchronized (table) {
			if (compressed == null) {
				throw new IllegalArgumentException("Argumnet cannot be null");
			}

			if (compressed.length == 0) {
				throw new IllegalArgumentException(
						"Argumnet array have no elements");
			}

			// Header 0x21 gives type1 2 and type2 1. For a byte with the top bit set, such as
			// 0xA0, the shift sign-extends and the mask still yields 10.
			int type1 = (compressed[0] >> 4) & 0xf;
			int type2 = compressed[0] & 0xf;

			SLog.e("Decompressing type1: " + type1);
			SLog.e("Decompressing type2: " + type2);

			byte raw[] = new byte[compressed.length - 1];
			System.arraycopy(compressed, 1, raw, 0, raw.length);

			// Both types are checked before any decoding, so an unknown number fails with
			// TechnicalException instead of a NullPointerException.
			if (table[type2] == null) {
				throw new TechnicalException("Decryption method: " + type2
						+ " is not supported!");
			}

			if (table[type1] == null) {
				throw new TechnicalException("Decryption method: " + type1
						+ " is not supported!");
			}

			// The second pass wrapped the first, so it is decoded first.
			raw = table[type2].decompress(raw);
			raw = table[type1].decompress(raw);
			return raw;
		}
	}

}
