/*
 * Replaces each non-ASCII character of a string with a short string read from a table file of
 * fixed 7-byte entries, indexed by the character's code minus 128. The table is unzipped from the
 * app assets into the application directory on first use, then read by random access. Any failure
 * is logged and normalize returns an empty string.
 */
package com.zaldedor.cas.utils.text;

import android.content.Context;
import android.content.res.AssetManager;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class TextNormalizator {

	private TextNormalizator() {
		
	}

	public static String normalize(String text) {

		final File table = new File(CASConf.getApplicationDir(),
				"smopa_normalizer_table.dat");

		RandomAccessFile file = null;

		try {

			// Checked on every call, so unpacking happens only while the file is absent. The
			// archive must produce a file with exactly this name, or opening it below fails.
			if (!table.exists()) {
				unpackTableZip(table);
			}
			StringBuilder builder = new StringBuilder(
					text.length() + 1000 /* the charsets can be long */
			);
			for (int i = 0, len = text.length(); i < len; i++) {
				char c = text.charAt(i);
				// ASCII characters, and U+FFFF, pass through unchanged.
				if (c < 128 || c >= 65535) {
					builder.append(c);
				} else {
					// Opened lazily, only once a character needs the table, and closed in finally.
					if (file == null) {
						file = new RandomAccessFile(table, "r");
					}
					// For 'é' (233) the id is 105, and the entry is read at byte offset 735.
					builder.append(get(file, c - 128));
				}
			}

			String ret = builder.toString();

			if (SLog.serenityInfoEnabled) {
				SLog.i("Converted: '" + text + "' into '" + ret + "'");
			}
			return ret;

		} catch (Throwable t) {
			SLog.e(t);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					SLog.e(e);
				}
			}
		}

		// Reached after any exception, including a null text, so callers cannot tell a failure
		// from an empty input.
		return "";
	}

	private static void unpackTableZip(File table) throws IOException,
			TechnicalException {
		final Context appContext = CASConf.getAppContext();
		AssetManager am = appContext.getAssets();
		InputStream is = am.open("smopa_normalizer_table.zip");
		ZipUtil.unzipToDirectory(is, table.getParentFile());
	}

	private static String get(RandomAccessFile file, int id) throws IOException {

		// These two characters (U+FDFA, U+FDFB) are answered with fixed strings without reading
		// the table.
		if (id + 128 == 65018) {
			return "sly allh \u02bflyh wslm";
		}
		if (id + 128 == 65019) {
			return "jl jlalh";
		}

		// each table entry is 7 bytes, padded with zero bytes
		file.seek(id * 7);
		byte[] buf = new byte[7];
		file.read(buf);

		final StringBuilder b = new StringBuilder(6);

		// Zero bytes are skipped rather than ending the string, so one entry yields up to 7
		// characters.
		for (int i = 0; i < 7; i++) {

			if (buf[i] != 0) {

				char c = (char) buf[i];
				b.append(c);
			}
		}

		if (SLog.serenityInfoEnabled) {
			SLog.i("ID= " + id + " ret " + b.toString());
		}
		return b.toString();
	}
}
