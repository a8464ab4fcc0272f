/*
 * Prints a PrintFormatter's views on a Bluetooth printer through a ZQPrinter object, and reads a
 * card track from the same device. Both print and swip check the default adapter, create a fresh
 * ZQPrinter in printerService, connect, check GetStatus, do their work and disconnect in a finally
 * block. format walks the views in order and keeps font, alignment and column state between them.
 * It calls check after each printing command, so the first non-zero status aborts the job.
 */
package com.zaldedor.cas.print;

import android.bluetooth.BluetoothAdapter;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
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

class AB320MPrinterDriver extends PrinterDriver {

	private ZQPrinter printerService = null;

	@Override
	public void print(String macAddr, PrintFormatter formater)
			throws TechnicalException {
		// check if bluetooth is enabled
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			throw new TechnicalException("No bluetooth adapter found");
		} else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			throw new TechnicalException("bluetooth adapter is off");
		}

		if (macAddr != null && macAddr.length() == 0) {
		}

		printerService = new ZQPrinter();
		// Connect to the printer
		int nRet = printerService.Connect(macAddr, false);
		try {
			if (nRet != 0) {
				throw new TechnicalException("Cannot connect to printer. Error: "
						+ nRet);
			} else {

				// Check gobal status
				if (printerService.GetStatus() != 0) {
					throw new TechnicalException("Printer Error. Error Nr: "
							+ printerService.GetStatus());
				}
				format(formater);
				// A final status check after the last view; its message shows null as the view
				// because no single command is to blame.
				check(null);
			}
		} finally {
			// Disconnect printer, also on exception
			printerService.Disconnect();
		}

	}

	private void format(PrintFormatter formater) throws TechnicalException {
		// text settings
		int fontAlign = 0;
		// State carried across views: FontView and AlignView only change these values, which later
		// text and tab views apply. posInLine counts the characters printed since the last line
		// break, so a RightTextView knows how much of the line is left.
		int fontAttribute = 0;
		byte fontWidthSize = 0;
		byte fontHeighSize = 0;
		boolean fontUnderline = false;
		boolean fontBold = false;
		boolean fontWhiteBlack = false;
		int posInLine = 0;

		for (PrintView pv : formater.getViews()) {
			if (pv instanceof TextView) {
				TextView v = (TextView) pv;
				String txt = v.getText();
				fontAttribute = 0;
				// This printer's attribute bits are bold 2, underline 4 and whiteblack 8, so bold
				// plus underline gives 6.
				fontAttribute |= fontBold ? 2 : 0;
				fontAttribute |= fontUnderline ? 4 : 0;
				fontAttribute |= fontWhiteBlack ? 8 : 0;
				// The size argument ORs the height and width codes: FONT_MEDIUM gives 1 | 16 = 17,
				// FONT_BIG gives 2 | 32 = 34 and FONT_SMALL gives 0.
				printerService.PrintText(txt, fontAlign, fontAttribute,
						fontHeighSize | fontWidthSize);
				check(pv);
				// Only the text after the last newline stays on the current line. For "ab\ncd",
				// idx is 2, so posInLine becomes 5 - 2 - 1 = 2; text without a newline adds its
				// whole length.
				int idx = txt.lastIndexOf('\n');
				if (idx == -1) {
					posInLine += txt.length();
				} else {
					posInLine = txt.length() - idx - 1;
				}
			} else if (pv instanceof FontView) {
				FontView v = (FontView) pv;
				// A property changes only when the view flags it as changed, so a FontView that
				// sets only bold keeps the current underline, whiteblack and size. An unknown size
				// or align value leaves the current setting as it is.
				if (v.isBoldChanged()) {
					fontBold = v.isBold();
				}
				if (v.isUnderlineChanged()) {
					fontUnderline = v.isUnderlined();
				}
				if (v.isWhiteblackChanged()) {
					fontWhiteBlack = v.isWhiteblack();
				}
				if (v.isFontSizeChanged()) {
					switch (v.getFontSize()) {
					case FontView.FONT_SMALL:
						fontWidthSize = 0;
						fontHeighSize = 0;
						break;
					case FontView.FONT_MEDIUM:
						fontWidthSize = 16;
						fontHeighSize = 1;
						break;
					case FontView.FONT_BIG:
						fontWidthSize = 32;
						fontHeighSize = 2;
						break;
					}
				}
			}

			else if (pv instanceof AlignView) {
				AlignView v = (AlignView) pv;
				switch (v.getAlign()) {
				case AlignView.ALIGN_CENTER:
					fontAlign = 1;
					break;
				case AlignView.ALIGN_LEFT:
					fontAlign = 0;
					break;
				case AlignView.ALIGN_RIGHT:
					fontAlign = 2;
					break;
				}
			} else if (pv instanceof HorizontalLineView) {
				printerService.PrintText(
						"--------------------------------\n",
						1, 0, 0);
				check(pv);
				posInLine = 0;
			} else if (pv instanceof BarcodeEAN13View) {
				BarcodeEAN13View v = (BarcodeEAN13View) pv;
				byte[] data = v.getBarcodeText().getBytes();
				printerService.PrintBarcode(data, data.length,
						103, 40, 2, 1, 2);
				check(pv);
				// Barcodes, images, rules, line feeds and right-aligned text all end the line, so
				// posInLine restarts at 0.
				posInLine = 0;
			} else if (pv instanceof NewLineView) {
				printerService.LineFeed(1);
				check(pv);
				posInLine = 0;
			} else if (pv instanceof TabView) {
				fontAttribute = 0;
				fontAttribute |= fontBold ? 2 : 0;
				fontAttribute |= fontUnderline ? 4 : 0;
				fontAttribute |= fontWhiteBlack ? 8 : 0;
				printerService.PrintText("  ", fontAlign, fontAttribute,
						fontHeighSize | fontWidthSize);
				check(pv);
				posInLine += 2;
			} else if (pv instanceof BarcodeEAN8View) {
				BarcodeEAN8View v = (BarcodeEAN8View) pv;
				byte[] data = v.getBarcodeText().getBytes();
				printerService.PrintBarcode(data, data.length,
						105, 40, 2, 1, 2);
				check(pv);
				posInLine = 0;
			} else if (pv instanceof BarcodeUPCAView) {
				posInLine = 0;
			} else if (pv instanceof BarcodeUPCEView) {
				posInLine = 0;
			} else if (pv instanceof BarcodeCode128View) {
				BarcodeCode128View v = (BarcodeCode128View) pv;
				byte[] data = v.getBarcodeText().getBytes();
				printerService.PrintBarcode(data, data.length,
						111, 40, 2, 1, 2);
				check(pv);
				posInLine = 0;
			} else if (pv instanceof BarcodePDF417View) {
				BarcodePDF417View v = (BarcodePDF417View) pv;
				printerService.PrintImage(v.getBitmap(), v.getBitmap()
						.getWidth(), 0, 100);
				check(pv);
				posInLine = 0;
			} else if (pv instanceof RightTextView) {
				RightTextView v = (RightTextView) pv;
				// The first argument is the room left on a 32-column line, the same width as the
				// dash rule. After ten characters it is 32 - 10 = 22.
				String txt = v.getText(32 - posInLine, 32, "UTF-8");
				// one extra line feed per non-ASCII character
				for (int i = 0; i < txt.length(); i++) {
					if (txt.charAt(i) > 127) {
						txt += "\n";
					}
				}

				fontAttribute = 0;
				fontAttribute |= fontBold ? 2 : 0;
				fontAttribute |= fontUnderline ? 4 : 0;
				fontAttribute |= fontWhiteBlack ? 8 : 0;
				printerService.PrintText(txt + "\n", fontAlign, fontAttribute,
						fontHeighSize | fontWidthSize);
				check(pv);
				posInLine = 0;
			}

			else if (pv instanceof BitmapView) {
				BitmapView v = (BitmapView) pv;
				printerService.PrintImage(v.getBitmap(), v.getBitmap()
						.getWidth(), 0, 100);
				check(pv);
				posInLine = 0;
			}

		}

	}

	private void check(PrintView pv) throws TechnicalException {
		if (printerService.GetStatus() != 0) {
			throw new TechnicalException("Cannot print command: " + pv);
		}
	}

	@Override
	public void print(String macAddr, byte[] byteContent)
			throws TechnicalException {

	}

	@Override
	public byte[] formatContent(PrintFormatter formater) {
		return null;
	}

	@Override
	public String swip(String macAddr, int timeout, PrinterManager.OnSwipeChanged callback)
			throws TechnicalException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			throw new TechnicalException("No bluetooth adapter found");
		} else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			throw new TechnicalException("bluetooth adapter is off");
		}

		if (macAddr != null && macAddr.length() == 0) {
		}

		printerService = new ZQPrinter();

		// Connect to the printer
		printerService.Disconnect();
		int nRet = printerService.Connect(macAddr, true);
		String ret = null;
		//
		// Always disconnect, also on exception
		//
		try {
			if (nRet != 0) {
				throw new TechnicalException("Cannot connect to printer. Error: "
						+ nRet);
			} else {
				// Check gobal status
				if (printerService.GetStatus() != 0) {
					throw new TechnicalException("Printer Error. Error Nr: "
							+ printerService.GetStatus());
				}

			}
			// The deadline is set after the connection checks, so connecting does not use up the
			// timeout; a timeout of 30 gives now + 30000 ms.
			long end = System.currentTimeMillis() + 1000L * timeout;
			if (callback != null) {
				callback.onReady();
			}

			SLog.e("Reading Track 1&2");
			printerService.setTimeout(2500);
			// Read the track1.
			ret = readTrack(1, end);

			SLog.e("Finishing");
			// A non-zero status after reading still fails the swipe, and any track already read is
			// discarded.
			check(null);

		} finally {
			printerService.Disconnect();
		}
		return ret;

	}

	/**
	 * Polls MsrTrack1 every 500 ms until it yields a non-empty string or timeoutEnd passes, and
	 * returns the last result. That is usually "" when nothing was swiped, but null if the
	 * deadline passed before the first poll, as with a timeout of 0.
	 */
	private String readTrack(int nr, long timeoutEnd)
			throws TechnicalException {
		String track = null;
		while (System.currentTimeMillis() < timeoutEnd) {
			byte[] byTrack1 = printerService.MsrTrack1();
			track = trackToStr(byTrack1);
			SLog.e("Reading Track sleep");
			if (track != null && track.length() != 0) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
		}

		return track;
	}

	/**
	 * Returns "" for a null array or for one holding only zero bytes. Otherwise each byte becomes
	 * one char, so the result keeps the array's full length, trailing zeros included.
	 */
	private String trackToStr(byte[] track) {
		int b = 0;
		String txt;
		if (track != null) {
			boolean onlyZeros = true;
			for (byte t : track) {
				if (t != 0) {
					onlyZeros = false;
					break;
				}
			}
			if (onlyZeros) {
				return "";
			}
			StringBuilder builder = new StringBuilder();

			for (b = 0; b < track.length; b++) {
				builder.append((char) track[b]);
			}
			txt = builder.toString();
			SLog.e("Reading Track txt length: " + txt.length());
			return txt;
		} else {
			return "";
		}
	}

	/**
	 * Case-insensitive prefix match on the Bluetooth address; a null device throws
	 * NullPointerException.
	 */
	public static boolean isDeviceCanBeSupported(String device) {
		if (device.toUpperCase().startsWith("00:1F:B7"))
			return true;
		return false;
	}

}
