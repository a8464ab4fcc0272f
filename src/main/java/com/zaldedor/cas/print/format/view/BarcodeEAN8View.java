/*
 * Holds an 8-digit EAN-8 barcode text, checked on construction, and returns the numeric value of
 * each digit.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodeEAN8View extends PrintView {

	private String mBarcodeText;

	public BarcodeEAN8View(String barcodeText) {
		super();
		// Only a length of exactly 8 passes; a null or any other length throws before the digits
		// are checked.
		if (barcodeText == null || barcodeText.length() != 8)
			throw new IllegalArgumentException("Barcode EAN-8 have to have 8 digital characters.");
		for (int i = 0; i < barcodeText.length(); i++) {
			if (!Character.isDigit(barcodeText.charAt(i)))
				throw new IllegalArgumentException("Barcode EAN-8 shouldn't have character different that digits");
		}
		mBarcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return mBarcodeText;
	}

	public byte getValueAt(int idx) {
		// Subtracting 48, the code of '0', turns a digit character into its value, so '3' gives 3.
		return (byte) (mBarcodeText.charAt(idx) - 48);
	}
}
