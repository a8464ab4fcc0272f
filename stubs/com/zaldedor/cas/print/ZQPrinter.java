/*
 * Commands are recorded as text rather than sent as bytes. Connect fails with -1 only for a null
 * or empty address. PrintBarcode records the first length bytes, decoded with the platform's
 * default charset.
 */
package com.zaldedor.cas.print;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AB320M (ZQ) printer SDK (not served). No device is driven: every command is
 * kept in SENT, one line per call, so a run or test can read back what was printed. GetStatus()
 * reports STATE (0 = ready), which a test may set to make the printer fail. A card swipe is
 * simulated by putting the track bytes in TRACK; MsrTrack1() hands them out once.
 */
public class ZQPrinter {

	public static final List<String> SENT = new ArrayList<String>();

	public static int STATE = 0;

	public static byte[] TRACK = null;

	private String address = null;

	public int Connect(String address, boolean msr) {
		if (address == null || address.length() == 0) {
			return -1;
		}
		this.address = address;
		record("Connect", address, msr);
		return 0;
	}

	public void Disconnect() {
		if (address != null) {
			record("Disconnect", address);
		}
		address = null;
	}

	public int GetStatus() {
		return STATE;
	}

	/** The stand-in answers at once, so there is no read timeout to apply. */
	public void setTimeout(int timeout) {
	}

	public void PrintText(String text, int alignment, int attribute, int size) {
		record("PrintText", text, alignment, attribute, size);
	}

	public void PrintBarcode(byte[] data, int length, int symbology, int height, int width,
			int alignment, int textPosition) {
		record("PrintBarcode", new String(data, 0, length), symbology, height, width,
				alignment, textPosition);
	}

	public void LineFeed(int lines) {
		record("LineFeed", lines);
	}

	public void PrintImage(Bitmap bitmap, int width, int alignment, int brightness) {
		record("PrintImage", bitmap.getWidth() + "x" + bitmap.getHeight(), width, alignment,
				brightness);
	}

	/**
	 * Returns the swiped track, or an empty buffer while nothing has been swiped.
	 */
	public byte[] MsrTrack1() {
		synchronized (ZQPrinter.class) {
			byte[] track = TRACK;
			TRACK = null;
			return track != null ? track : new byte[0];
		}
	}

	private static void record(String command, Object... args) {
		StringBuilder b = new StringBuilder(command).append('(');
		for (int i = 0; i < args.length; i++) {
			b.append(i == 0 ? "" : ", ").append(args[i]);
		}
		SENT.add(b.append(')').toString());
	}
}
