/*
 * Holds an 8-digit UPC-E barcode text, checked on construction, and returns the numeric value of
 * each digit.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodeUPCEView extends PrintView {

	private String mBarcodeText;

	public BarcodeUPCEView(String barcodeText) {
		super();
		// Only a length of exactly 8 passes; a null or any other length throws before the digits
		// are checked.
		if (barcodeText == null || barcodeText.length() != 8)
			throw new IllegalArgumentException("Barcode UPC-E have to have 8 digital characters.");
		for (int i = 0; i < barcodeText.length(); i++) {
			if (!Character.isDigit(barcodeText.charAt(i)))
				throw new IllegalArgumentException("Barcode UPC-E shouldn't have character different that digits");
		}
		mBarcodeText = barcodeText;
	}

	public String getBarcodeText() {
		return mBarcodeText;
	}

	public byte getValueAt(int idx) {
		// Subtracting 48, the code of '0', turns a digit character into its value, so '5' gives 5.
		return (byte) (mBarcodeText.charAt(idx) - 48);
	}
}
