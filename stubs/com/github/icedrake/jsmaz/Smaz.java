/*
 * Compression takes the longest book fragment at each position and gathers unmatched bytes into
 * literal runs of at most 256. This book is not the Smaz library's own codebook and leaves the
 * codes from its size up to 253 unused. Bytes made by the real library therefore decode to other
 * text here, or raise IllegalArgumentException.
 */
package com.github.icedrake.jsmaz;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the small-text compressor (the library is not served). The text's UTF-8 bytes are
 * coded against a fixed book of frequent fragments: a byte below the book size stands for that
 * fragment, 254 is followed by one literal byte, and 255 by a count-1 byte and up to 256 literal
 * bytes. decompress(compress(s)) gives s back for every string.
 */
public class Smaz {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private static final String[] BOOK = { " ", "e", "t", "a", "o", "i", "n", "s", "r", "h",
			"l", "d", "c", "u", "m", "f", "p", "g", "w", "y", "b", "v", "k", "x", "j", "q", "z",
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", ":", ";", "-", "_", "/",
			"\"", "'", "(", ")", "=", "\n", "\r\n", ". ", ", ", "th", "he", "in", "er", "an",
			"re", "on", "at", "en", "nd", "ti", "es", "or", "te", "of", "ed", "is", "it", "al",
			"ar", "st", "to", "nt", "ng", "se", "ha", "as", "ou", "io", "le", "ve", "co", "me",
			"de", "hi", "ri", "ro", "ic", "ne", "ea", "ra", "ce", "li", "ch", "ll", "be", "ma",
			"si", "om", "ur", "the", " the ", "and", " and ", "ing", "ion", "tion", "ation",
			"ment", " of ", " to ", " in ", " is ", "that", "with", "for", "you", "this", "have",
			"from", "are", "not", "was", "will", "can", "all", "ter", "ent", "ate", "ere", "con",
			"res", "ver", "pro", "com", "per", "ess", "ted", "ers", "ect", "est", "http://",
			"https://", "www.", ".com", "\":\"", "\",\"", "\":", ",\"", "{\"", "\"}", "\":{",
			"true", "false", "null", "id", "name", "date", "time", "type", "user", "value",
			"00", "10", "20", "201", "000", "  ", "    ", "\t", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z", "The ", "This ", "I ", "You " };

	private static final int ONE_LITERAL = 254;
	private static final int LITERALS = 255;

	private static final Map<String, Integer> CODES = new HashMap<String, Integer>();
	private static int maxLength = 0;

	static {
		for (int i = 0; i < BOOK.length; i++) {
			CODES.put(BOOK[i], i);
			maxLength = Math.max(maxLength, BOOK[i].length());
		}
	}

	public byte[] compress(String text) {
		byte[] in = text.getBytes(UTF8);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		int literalStart = 0;
		int i = 0;
		while (i < in.length) {
			int code = -1;
			int len = Math.min(maxLength, in.length - i);
			for (; len > 0; len--) {
				Integer c = CODES.get(new String(in, i, len, LATIN1));
				if (c != null) {
					code = c;
					break;
				}
			}
			if (code < 0) {
				i++;
				if (i - literalStart == 256) {
					writeLiterals(out, in, literalStart, i);
					literalStart = i;
				}
			} else {
				writeLiterals(out, in, literalStart, i);
				out.write(code);
				i += len;
				literalStart = i;
			}
		}
		writeLiterals(out, in, literalStart, i);
		return out.toByteArray();
	}

	private static void writeLiterals(ByteArrayOutputStream out, byte[] in, int from, int to) {
		int count = to - from;
		if (count == 1) {
			out.write(ONE_LITERAL);
		} else if (count > 1) {
			out.write(LITERALS);
			out.write(count - 1);
		}
		out.write(in, from, count);
	}

	public String decompress(byte[] compressed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 2);
		int i = 0;
		while (i < compressed.length) {
			int code = compressed[i++] & 0xff;
			if (code < BOOK.length) {
				byte[] fragment = BOOK[code].getBytes(LATIN1);
				out.write(fragment, 0, fragment.length);
			} else if (code == ONE_LITERAL || code == LITERALS) {
				int count = 1;
				if (code == LITERALS && i < compressed.length) {
					count = (compressed[i++] & 0xff) + 1;
				}
				if (i + count > compressed.length) {
					throw new IllegalArgumentException("Compressed data is cut short");
				}
				out.write(compressed, i, count);
				i += count;
			} else {
				throw new IllegalArgumentException("Unknown code: " + code);
			}
		}
		return new String(out.toByteArray(), UTF8);
	}
}
