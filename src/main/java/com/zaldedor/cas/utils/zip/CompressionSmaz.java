package com.zaldedor.cas.utils.zip;

import com.github.icedrake.jsmaz.Smaz;
import com.zaldedor.cas.log.app.exception.TechnicalException;

class CompressionSmaz implements CompressInterface {

	@Override
	public byte[] compress(byte[] uncompressed) throws TechnicalException {
		try{
			String str = new String(uncompressed, "UTF-8");
			return (new Smaz()).compress(str);
		}catch(Throwable e){
			return uncompressed;
		}
		
	}

	@Override
	public byte[] decompress(byte[] compressed) throws TechnicalException {
		try{
			return (new Smaz()).decompress(compressed).getBytes("UTF-8");
		}catch(Throwable e){
			return compressed;
		}
	}

}
