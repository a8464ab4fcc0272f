/*
 * Commands are recorded as text, not ESC/POS bytes. printText's round trip through the
 * constructor's charset replaces any character that charset cannot encode.
 */
package com.sewoo.jpos.printer;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sewoo printer SDK's ESC/POS printer (the SDK is not served). No device is
 * driven: every command is kept in SENT, one line per call, in the order the printer got them,
 * so a run or test can read back what was printed. status(), printerCheck() and printerSts()
 * report STATE (0 = ready), which a test may set to make the printer fail.
 */
public class ESCPOSPrinter {

	public static final List<String> SENT = new ArrayList<String>();

	public static int STATE = 0;

	private final String charset;

	public ESCPOSPrinter(String charset) {
		this.charset = charset;
	}

	public int status() {
		return STATE;
	}

	public int printerCheck() {
		return STATE;
	}

	public int printerSts() {
		return STATE;
	}

	public void printText(String text, int alignment, int attribute, int size)
			throws UnsupportedEncodingException {
		// the text goes to the printer in the charset given to the constructor
		String sent = new String(text.getBytes(charset), charset);
		record("printText", sent, alignment, attribute, size);
	}

	public void printBarCode(String data, int symbology, int height, int width,
			int alignment, int textPosition) {
		record("printBarCode", data, symbology, height, width, alignment, textPosition);
	}

	public void lineFeed(int lines) {
		record("lineFeed", lines);
	}

	public void printBitmap(Bitmap bitmap, int alignment, int size) throws IOException {
		if (bitmap == null) {
			throw new IOException("No bitmap to print");
		}
		record("printBitmap", bitmap.getWidth() + "x" + bitmap.getHeight(), alignment, size);
	}

	private static void record(String command, Object... args) {
		StringBuilder b = new StringBuilder(command).append('(');
		for (int i = 0; i < args.length; i++) {
			b.append(i == 0 ? "" : ", ").append(args[i]);
		}
		SENT.add(b.append(')').toString());
	}
}
