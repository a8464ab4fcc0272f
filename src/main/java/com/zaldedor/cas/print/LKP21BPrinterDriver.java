/*
 * Drives a second Bluetooth printer model through an ESCPOSPrinter, over the port returned by
 * LKP21BluetoothPort.getInstance(). print checks the default adapter, connects the port to the
 * device at macAddr, starts a RequestHandler thread, creates posPtr and checks status() and
 * printerCheck() before format walks the views. The finally block queries the printer and
 * disconnects whether format succeeded or threw.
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
import com.sewoo.jpos.printer.ESCPOSPrinter;
import com.sewoo.request.android.RequestHandler;

import java.io.IOException;

class LKP21BPrinterDriver extends PrinterDriver {

	private final char ESC = 0x1b;
	private final char LF = 10;

	/**
	 * Both fields are set anew by each print call. format and check use posPtr, so they must only
	 * run while the port is connected.
	 */
	private LKP21BluetoothPort bluetoothPort;
	private ESCPOSPrinter posPtr;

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

		bluetoothPort = LKP21BluetoothPort.getInstance();

		try {
			// getRemoteDevice rejects a malformed address with IllegalArgumentException. A connect
			// IOException becomes a TechnicalException before posPtr exists, so the finally block
			// below is not reached.
			bluetoothPort.connect(mBluetoothAdapter.getRemoteDevice(macAddr));
		} catch (IOException e) {
			throw new TechnicalException("Cannot connect to printer", e);
		}
		RequestHandler rh = new RequestHandler();
		Thread hThread = new Thread(rh);
		hThread.start();

		posPtr = new ESCPOSPrinter("UTF-8");

		try {
			// Printing starts only if status is 0 and printerCheck is anything but -1. Both are
			// queried again for the exception message, so the reported value comes from a second
			// call.
			if (posPtr.status() == 0) {
				if (posPtr.printerCheck() != -1) {
					
					format(formater);
					
				} else {
					throw new TechnicalException("Printer error. Error: "
							+ posPtr.printerCheck());
				}
			} else {
				throw new TechnicalException("Printer is not ready. Status: "
						+ posPtr.status());
			}
		} finally {
			// Disconnects also on exception. Errors from the closing status queries and from
			// disconnect are only logged.
			try {
				posPtr.printerCheck();
				posPtr.printerSts();
				bluetoothPort.disconnect();
			} catch (IOException e) {
				SLog.e(e);
			} catch (InterruptedException e) {
				SLog.e(e);
			}
		}
	}

	/**
	 * The same walk as the AB320M driver, using this printer's attribute bits. posInLine counts
	 * the characters on the current line for RightTextView. An IOException ends the walk and is
	 * rethrown as a TechnicalException.
	 */
	private void format(PrintFormatter formater) throws TechnicalException {
		// text settings
		byte fontAlign = 0;
		int fontAttribute = 0;
		byte fontWidthSize = 0;
		byte fontHeighSize = 0;
		boolean fontUnderline = false;
		boolean fontBold = false;
		boolean fontWhiteBlack = false;
		int posInLine = 0;
		try {

			for (PrintView pv : formater.getViews()) {
				if (pv instanceof TextView) {
					TextView v = (TextView) pv;
					String txt = v.getText();
					fontAttribute = 0;
					// This model's attribute bits are bold 8, underline 128 and whiteblack 1, so
					// bold plus underline gives 136.
					fontAttribute |= fontBold ? 8 : 0;
					fontAttribute |= fontUnderline ? 128
							: 0;
					fontAttribute |= fontWhiteBlack ? 1
							: 0;
					// Sizes combine as in the AB320M driver: 17 for medium and 34 for big.
					posPtr.printText(txt, fontAlign, fontAttribute,
							fontHeighSize | fontWidthSize);
					check(pv);
					int idx = txt.lastIndexOf('\n');
					if (idx == -1) {
						posInLine += txt.length();
					} else {
						posInLine = txt.length() - idx - 1;
					}
				} else if (pv instanceof FontView) {
					FontView v = (FontView) pv;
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
					posPtr.printText(
							"--------------------------------\n",
							1, 0, 0);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof BarcodeEAN13View) {
					BarcodeEAN13View v = (BarcodeEAN13View) pv;
					// Each barcode view passes its text to printBarCode with a per-type code. This
					// EAN-13 call passes 0 as the last argument, where the other barcode types
					// pass 2.
					posPtr.printBarCode(v.getBarcodeText(),
							104, 40,
							2,
							1, 0);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof NewLineView) {
					posPtr.lineFeed(1);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof TabView) {
					fontAttribute = 0;
					fontAttribute |= fontBold ? 8 : 0;
					fontAttribute |= fontUnderline ? 128
							: 0;
					fontAttribute |= fontWhiteBlack ? 1
							: 0;
					posPtr.printText("  ", fontAlign, fontAttribute,
							fontHeighSize | fontWidthSize);
					check(pv);
					posInLine += 2;
				} else if (pv instanceof BarcodeEAN8View) {
					BarcodeEAN8View v = (BarcodeEAN8View) pv;
					posPtr.printBarCode(v.getBarcodeText(),
							103, 40,
							2,
							1, 2);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof BarcodeUPCAView) {
					BarcodeUPCAView v = (BarcodeUPCAView) pv;
					posPtr.printBarCode(v.getBarcodeText(),
							101, 40,
							2,
							1, 2);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof BarcodeUPCEView) {
					BarcodeUPCEView v = (BarcodeUPCEView) pv;
					posPtr.printBarCode(v.getBarcodeText(),
							102, 40,
							2,
							1, 2);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof BarcodeCode128View) {
					BarcodeCode128View v = (BarcodeCode128View) pv;
					posPtr.printBarCode(v.getBarcodeText(),
							111, 40,
							2,
							1, 2);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof BarcodePDF417View) {
					BarcodePDF417View v = (BarcodePDF417View) pv;
					// PDF417 views are sent as the bitmap the view supplies, through the same
					// printBitmap call as BitmapView.
					posPtr.printBitmap(v.getBitmap(), 0, 0);
					check(pv);
					posInLine = 0;
				} else if (pv instanceof RightTextView) {
					RightTextView v = (RightTextView) pv;
					// Room left on a 32-column line, as in the AB320M driver. After "Total: " (7
					// characters), 25 columns remain.
					String txt = v.getText(32 - posInLine, 32, "UTF-8");
					// one extra line feed per non-ASCII character
					for (int i = 0; i < txt.length(); i++) {
						if (txt.charAt(i) > 127) {
							txt += "\n";
						}
					}

					fontAttribute = 0;
					fontAttribute |= fontBold ? 8 : 0;
					fontAttribute |= fontUnderline ? 128
							: 0;
					fontAttribute |= fontWhiteBlack ? 1
							: 0;
					posPtr.printText(txt + "\n", fontAlign, fontAttribute,
							fontHeighSize | fontWidthSize);
					check(pv);
					posInLine = 0;
				}

				else if (pv instanceof BitmapView) {
					BitmapView v = (BitmapView) pv;
					
					try {
						// Each bitmap waits one second before printing, so a job with three
						// bitmaps takes at least three seconds. An interrupt only prints a stack
						// trace, and printing continues.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					posPtr.printBitmap(v.getBitmap(), 0, 0);
					check(pv);
					posInLine = 0;
				}

			}
		} catch (IOException e) {
			// An IOException from any posPtr call stops the walk at that view, and no later view
			// is sent.
			SLog.e(e);
			throw new TechnicalException("Cannot print", e);
		}
	}

	private void check(PrintView pv) throws TechnicalException {
		// Any non-zero printerCheck fails here, which is stricter than the start-up check in print
		// that only rejects -1.
		if (posPtr.printerCheck() != 0) {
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
		throw new TechnicalException("Not implemented yet");
	}

	/**
	 * Matches either of two address prefixes, ignoring case; a null device throws
	 * NullPointerException.
	 */
	public static boolean isDeviceCanBeSupported(String device) {
		if (device.toUpperCase().startsWith("00:13:7B")
				|| device.toUpperCase().startsWith("00:12:6F"))
			return true;
		return false;
	}

}
