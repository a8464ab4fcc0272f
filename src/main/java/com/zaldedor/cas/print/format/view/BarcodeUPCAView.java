/*
 * Holds a 12-digit UPC-A barcode text, checked on construction, and returns the numeric value of
 * each digit.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodeUPCAView extends PrintView {

	private String mBarcodeText;

	public BarcodeUPCAView(String barcodeText) {
		super();
		// Only a length of exactly 12 passes; a null or any other length throws before the digits
		// are checked.
		if (barcodeText == null || barcodeText.length() != 12)
			throw new IllegalArgumentException("Barcode UPC-A have to have 12 digital characters.");
		for (int i = 0; i < barcodeText.length(); i++) {
			if (!Character.isDigit(barcodeText.charAt(i)))
				throw new IllegalArgumentException("Barcode UPC-A shouldn't have character different that digits");
		}
		mBarcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return mBarcodeText;
	}

	public byte getValueAt(int idx) {
		// Subtracting 48, the code of '0', turns a digit character into its value, so '9' gives 9.
		return (byte) (mBarcodeText.charAt(idx) - 48);
	}
}
