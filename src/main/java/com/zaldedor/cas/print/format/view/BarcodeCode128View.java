/*
 * Holds Code 128 barcode text checked to 2–255 characters and returns its length and characters as
 * single bytes.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodeCode128View extends PrintView {

	private String mBarcodeText;

	public BarcodeCode128View(String barcodeText) {
		super();
		if (barcodeText == null || barcodeText.length() < 2 || barcodeText.length() > 255)
			throw new IllegalArgumentException(
					"Barcode Code128 cannot be null and should have at least two characters.And maximum 255 characters.");
		for (int i = 0; i < barcodeText.length(); i++) {
			if (barcodeText.charAt(i) < 0 || barcodeText.charAt(i) > 127)
				throw new IllegalArgumentException("Characters of Barcode Code128 should be in range 0-127.");
		}
		mBarcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return mBarcodeText;
	}

	/**
	 * The cast keeps the low eight bits, so a length of 200 reads as -56 in Java, or 0xC8 as an
	 * unsigned byte.
	 */
	public byte getBarcodeLength() {
		return (byte) mBarcodeText.length();
	}

	/**
	 * Returns the raw character code. The constructor limits codes to 127, so each fits in a byte
	 * unchanged.
	 */
	public byte getValueAt(int idx) {
		return (byte) (mBarcodeText.charAt(idx));
	}
}
