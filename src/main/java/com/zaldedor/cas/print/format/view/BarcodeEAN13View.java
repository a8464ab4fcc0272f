/*
 * Holds a 13-digit EAN-13 barcode text, checked on construction, and returns the numeric value of
 * each digit.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodeEAN13View extends PrintView {

	private String mBarcodeText;

	public BarcodeEAN13View(String barcodeText) {
		super();
		// Only a length of exactly 13 passes; a null or any other length throws before the digits
		// are checked.
		if (barcodeText == null || barcodeText.length() != 13)
			throw new IllegalArgumentException("Barcode EAN-13 have to have 13 digital characters.");
		for (int i = 0; i < barcodeText.length(); i++) {
			if (!Character.isDigit(barcodeText.charAt(i)))
				throw new IllegalArgumentException("Barcode EAN-13 shouldn't have character different that digits");
		}
		mBarcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return mBarcodeText;
	}

	public byte getValueAt(int idx) {
		// Subtracting 48, the code of '0', turns a digit character into its value, so '7' gives 7.
		return (byte) (mBarcodeText.charAt(idx) - 48);
	}
}
