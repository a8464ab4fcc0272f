package com.zaldedor.cas.print.format.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.zaldedor.cas.log.app.SLog;

/**
 * Bitmap view whose bitmap is a PDF417 barcode generated from its content, like QRCodeView.
 */
public class BarcodePDF417View extends BitmapView {

	private String content;

	public BarcodePDF417View(String content) {
		super(0);
		// Only null is rejected; an empty string is accepted as content.
		if (content == null)
			throw new IllegalArgumentException("Barcode content cannot be null");

		this.content = content;
		try {
			// scaled up to fit a 384-dot (58 mm) line
			BitMatrix matrix = new PDF417Writer().encode(content, BarcodeFormat.PDF_417, 384, 128);
			setBitmap(matrix);
		} catch (WriterException e) {
			SLog.e(e);
		}
	}

	public String getContent() {
		return content;
	}

}
