/*
 * Adapts the string-based Smaz compressor to byte arrays by going through UTF-8 text. On any
 * failure both directions return their input unchanged, so in CompressUtil this slot only wins
 * when Smaz output is shorter.
 */
package com.zaldedor.cas.utils.zip;

import com.github.icedrake.jsmaz.Smaz;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class CompressionSmaz implements CompressInterface {

	@Override
	public byte[] compress(byte[] uncompressed) throws TechnicalException {
		try{
			// Data that is not valid UTF-8 would not come back byte for byte, so it is not compressed.
			String str = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(uncompressed)).toString();
			return (new Smaz()).compress(str);
		}catch(Throwable e){
			return uncompressed;
		}
		
	}

	@Override
	public byte[] decompress(byte[] compressed) throws TechnicalException {
		try{
			// Turns the decompressed text back into UTF-8 bytes, mirroring the decoding in
			// compress.
			return (new Smaz()).decompress(compressed).getBytes("UTF-8");
		}catch(Throwable e){
			return compressed;
		}
	}

}
