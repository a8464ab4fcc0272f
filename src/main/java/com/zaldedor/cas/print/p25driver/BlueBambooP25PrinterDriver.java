/*
 * Printing takes two steps. formatContent walks the formatter's views in order and appends ESC/POS
 * commands and text to one byte buffer, tracking the column reached on the current line so that
 * right-hand text can fill the rest of a 32-character line. print then opens an RFCOMM socket,
 * writes the bytes and closes the socket. swip opens its own socket and polls it for card data
 * until a deadline. Every call connects and closes by itself, so no socket is kept between calls.
 */
package com.zaldedor.cas.print.p25driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.PrinterDriver;
import com.zaldedor.cas.print.PrinterManager;
import com.zaldedor.cas.print.format.PrintFormatter;
import com.zaldedor.cas.print.format.PrintView;
import com.zaldedor.cas.print.format.view.AlignView;
import com.zaldedor.cas.print.format.view.BarcodeCode128View;
import com.zaldedor.cas.print.format.view.BarcodeEAN13View;
import com.zaldedor.cas.print.format.view.BarcodeEAN8View;
import com.zaldedor.cas.print.format.view.BarcodePDF417View;
import com.zaldedor.cas.print.format.view.BarcodeUPCAView;
import com.zaldedor.cas.print.format.view.BarcodeUPCEView;
import com.zaldedor.cas.print.format.view.BitmapView;
import com.zaldedor.cas.print.format.view.FontView;
import com.zaldedor.cas.print.format.view.HorizontalLineView;
import com.zaldedor.cas.print.format.view.NewLineView;
import com.zaldedor.cas.print.format.view.RightTextView;
import com.zaldedor.cas.print.format.view.TabView;
import com.zaldedor.cas.print.format.view.TextView;
import com.zaldedor.cas.utils.text.TextNormalizator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Renders a PrintFormatter to ESC/POS bytes and sends them over a Bluetooth serial (SPP) socket.
 * Card swiping reads the track that the printer's reader sends back over the same socket.
 */
public class BlueBambooP25PrinterDriver extends PrinterDriver {

	/**
	 * The service UUID that createRfcommSocketToServiceRecord connects to on the printer.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final byte ESC = 0x1b;
	private static final byte GS = 0x1d;

	/** Printable width of the 58 mm paper in dots. */
	private static final int MAX_WIDTH = 384;

	/**
	 * Requires Bluetooth to be present and on. The socket is closed at the end, also on error.
	 */
	@Override
	public void print(String macAddr, byte[] byteContent)
			throws TechnicalException {
		// connect either returns an open socket or throws, so socket is never null here.
		BluetoothSocket socket = connect(macAddr);
		try {
			socket.getOutputStream().write(byteContent);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new TechnicalException(e.getMessage(), e);
		} finally {
			close(socket);
		}
	}

	@Override
	public byte[] formatContent(PrintFormatter formater) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			// The number of characters since the last line break. RightTextView uses it to know
			// how much of the 32-character line is left.
			int posInLine = 0;

			// initialize printer
			os.write(new byte[] { ESC, '@' });

			for (PrintView pv : formater.getViews()) {
				if (pv instanceof TextView) {
					TextView v = (TextView) pv;
					String txt = TextNormalizator.normalize(v.getText());
					os.write(txt.getBytes());

					// With no newline the position grows by the text's length; otherwise it
					// restarts after the last newline. For example, "ab\ncde" has length 6 and its
					// last newline at index 2, giving 6 - 2 - 1 = 3.
					int idx = txt.lastIndexOf('\n');
					if (idx == -1) {
						posInLine += txt.length();
					} else {
						// characters after the last line break
						posInLine = txt.length() - idx - 1;
					}
				} else if (pv instanceof FontView) {
					FontView v = (FontView) pv;
					// Only the attributes the view marks as changed are sent; the others keep
					// whatever the printer last received.
					if (v.isBoldChanged()) {
						os.write(new byte[] { ESC, 'E', (byte) (v.isBold() ? 1 : 0) });
					}
					if (v.isUnderlineChanged()) {
						os.write(new byte[] { ESC, '-', (byte) (v.isUnderlined() ? 1 : 0) });
					}
					if (v.isWhiteblackChanged()) {
						os.write(new byte[] { GS, 'B', (byte) (v.isWhiteblack() ? 1 : 0) });
					}
					if (v.isFontSizeChanged()) {
						// width in the high, height in the low half of the byte
						switch (v.getFontSize()) {
						// Each half holds the multiplier minus one: 0x00 is normal size, 0x11
						// doubles and 0x22 triples both width and height.
						case FontView.FONT_SMALL:
							os.write(new byte[] { GS, '!', 0x00 });
							break;
						case FontView.FONT_MEDIUM:
							os.write(new byte[] { GS, '!', 0x11 });
							break;
						case FontView.FONT_BIG:
							os.write(new byte[] { GS, '!', 0x22 });
							break;
						}
					}
				} else if (pv instanceof AlignView) {
					AlignView v = (AlignView) pv;
					// Any other alignment value writes nothing, so the previous alignment stays in
					// force.
					switch (v.getAlign()) {
					case AlignView.ALIGN_CENTER:
						os.write(new byte[] { ESC, 'a', 1 });
						break;
					case AlignView.ALIGN_LEFT:
						os.write(new byte[] { ESC, 'a', 0 });
						break;
					case AlignView.ALIGN_RIGHT:
						os.write(new byte[] { ESC, 'a', 2 });
						break;
					}
				} else if (pv instanceof HorizontalLineView) {
					// Thirty-two dashes make one full line at the normal font; the newline is why
					// posInLine restarts.
					os.write("--------------------------------\n".getBytes());
					posInLine = 0;
				} else if (pv instanceof BarcodeEAN13View) {
					BarcodeEAN13View v = (BarcodeEAN13View) pv;
					writeBarcode(os, 67, v.getBarcodeText());
					posInLine = 0;
				} else if (pv instanceof NewLineView) {
					os.write('\n');
					posInLine = 0;
				} else if (pv instanceof TabView) {
					// A tab is written as two spaces, not as a printer tab stop, so it counts as
					// two columns.
					os.write("  ".getBytes());
					posInLine += 2;
				} else if (pv instanceof BarcodeEAN8View) {
					BarcodeEAN8View v = (BarcodeEAN8View) pv;
					writeBarcode(os, 68, v.getBarcodeText());
					posInLine = 0;
				} else if (pv instanceof BarcodeUPCAView) {
					BarcodeUPCAView v = (BarcodeUPCAView) pv;
					writeBarcode(os, 65, v.getBarcodeText());
					posInLine = 0;
				} else if (pv instanceof BarcodeUPCEView) {
					BarcodeUPCEView v = (BarcodeUPCEView) pv;
					writeBarcode(os, 66, v.getBarcodeText());
					posInLine = 0;
				} else if (pv instanceof BarcodeCode128View) {
					BarcodeCode128View v = (BarcodeCode128View) pv;
					// code set B
					writeBarcode(os, 73, "{B" + v.getBarcodeText());
					posInLine = 0;
				} else if (pv instanceof BarcodePDF417View) {
					BarcodePDF417View v = (BarcodePDF417View) pv;
					// PDF417 is printed from its bitmap as a raster image, not with a barcode
					// command.
					os.write(toRaster(v.getBitmap()));
					posInLine = 0;
				} else if (pv instanceof RightTextView) {
					RightTextView v = (RightTextView) pv;
					// Passes the columns left on the line and the full width of 32; after 20
					// printed characters, for example, that is 12 and 32. A newline always follows
					// the text, so posInLine restarts at 0.
					String txt = v.getText(32 - posInLine, 32, "UTF-8");
					txt = TextNormalizator.normalize(txt);
					os.write(txt.getBytes());
					os.write('\n');
					posInLine = 0;
				} else if (pv instanceof BitmapView) {
					BitmapView v = (BitmapView) pv;
					os.write(toRaster(v.getBitmap()));
					posInLine = 0;
				}
			}

			// feed the paper out of the printer
			os.write("\n\n\n".getBytes());
		} catch (IOException e) {
			// An IOException is only logged, and the bytes written up to that point are still
			// returned.
			SLog.e(e);
		}

		return os.toByteArray();
	}

	/**
	 * Barcode with its digits printed below, followed by a line feed.
	 */
	private void writeBarcode(ByteArrayOutputStream os, int type, String data) throws IOException {
		byte[] bytes = data.getBytes();
		// GS h 80 sets the bar height in dots and GS H 2 puts the digits below the bars. GS k then
		// takes the type byte, a length byte and the data. The length cast keeps only the low 8
		// bits, so data must stay under 256 bytes.
		os.write(new byte[] { GS, 'h', 80, GS, 'H', 2, GS, 'k', (byte) type, (byte) bytes.length });
		os.write(bytes);
		os.write('\n');
	}

	/**
	 * Raster image (GS v 0), scaled down to the paper width. Pixels darker than mid grey print
	 * black, transparent ones stay white.
	 */
	private byte[] toRaster(Bitmap bitmap) {
		int srcW = bitmap.getWidth();
		int srcH = bitmap.getHeight();
		// Width is capped at 384 dots and height is scaled by the same ratio with integer
		// division, but never below 1. For example, 768x100 becomes 384x50.
		int w = Math.min(srcW, MAX_WIDTH);
		int h = Math.max(1, srcH * w / srcW);
		// Eight pixels per byte, rounded up: 384 dots give 48 bytes and 100 dots give 13.
		int rowBytes = (w + 7) / 8;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// GS v 0 in normal mode, followed by the width in bytes and the height in dots, each as
		// two little-endian bytes.
		os.write(new byte[] { GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h,
				(byte) (h >> 8) }, 0, 8);
		for (int y = 0; y < h; y++) {
			for (int xb = 0; xb < rowBytes; xb++) {
				int b = 0;
				for (int bit = 0; bit < 8 && xb * 8 + bit < w; bit++) {
					// Nearest-neighbour sampling: each output pixel maps back to the source pixel
					// by the inverse of the scale ratio.
					int c = bitmap.getPixel((xb * 8 + bit) * srcW / w, y * srcH / h);
					int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
					if (Color.alpha(c) >= 128 && grey < 128) {
						// The leftmost pixel of each byte is its highest bit. Bits beyond the
						// width in the last byte of a row stay 0, which prints as white.
						b |= 0x80 >> bit;
					}
				}
				os.write(b);
			}
		}
		return os.toByteArray();
	}

	/**
	 * Waits up to timeout seconds for the card reader to send a track. Returns the track text, ""
	 * when nothing was swiped, or null when the deadline had already passed.
	 */
	@Override
	public String swip(String macAddr, int timeout, PrinterManager.OnSwipeChanged callback)
			throws TechnicalException {
		BluetoothSocket socket = connect(macAddr);
		// The deadline is set after the connection is made, so connecting does not use up the
		// timeout.
		long end = System.currentTimeMillis() + 1000L * timeout;
		String ret = null;
		if (callback != null) {
			callback.onReady();
		}
		try {
			InputStream is = socket.getInputStream();
			while (System.currentTimeMillis() < end) {
				// Each pass starts from "", so the call returns "" when the deadline passes after
				// at least one poll. A timeout of 0 or less skips the loop and returns null.
				ret = "";
				if (is.available() > 0) {
					// Reads whatever is buffered at this moment, sized by available(). Text that
					// is empty after trim does not end the wait.
					byte[] buf = new byte[is.available()];
					int len = is.read(buf);
					ret = new String(buf, 0, len).trim();
					if (ret.length() != 0) {
						break;
					}
				}
				try {
					// Polls every half second, so a swipe can be noticed up to 500 ms late, and
					// the call can run up to that long past the deadline.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			throw new TechnicalException(e.getMessage(), e);
		} finally {
			close(socket);
		}
		return ret;
	}

	/**
	 * Opens the serial socket to the printer; the message of a failed connect (e.g. "Host is
	 * down") is kept so the caller can tell a switched-off printer from other errors.
	 */
	private BluetoothSocket connect(String macAddr) throws TechnicalException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			throw new TechnicalException("No bluetooth adapter found");
		} else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			throw new TechnicalException("bluetooth adapter is off");
		}

		BluetoothSocket socket = null;
		try {
			socket = mBluetoothAdapter.getRemoteDevice(macAddr).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
		} catch (IOException e) {
			// A socket that was created but failed to connect is closed before the error is
			// rethrown. close ignores the null left when creating the socket itself failed.
			close(socket);
			throw new TechnicalException(e.getMessage(), e);
		}
		return socket;
	}

	/**
	 * An IOException on close is only logged, so cleanup in a finally block never replaces the
	 * exception already being thrown.
	 */
	private void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			SLog.e(e);
		}
	}

	/**
	 * Matches the address prefix, ignoring case. A null address throws NullPointerException.
	 */
	public static boolean isDeviceCanBeSupported(String device) {
		// Upper-casing first means a lower-case address such as "00:19:5d:aa:bb:cc" also matches.
		if (device.toUpperCase().startsWith("00:19:5D"))
			return true;
		return false;
	}

}
