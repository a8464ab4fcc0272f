/*
 * Scaling samples one source pixel per dot with no smoothing. The 8-byte header gives bytes per
 * row, then dots high, each low byte first.
 */
package com.zaldedor.cas.print.sms200driver;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zaldedor.cas.print.format.view.BitmapView;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Star Micronics bitmap helper (not served). Turns the view's bitmap into an
 * ESC/POS raster image (GS v 0): pixels darker than mid grey print black, transparent ones stay
 * white, and the image is scaled down to maxWidth dots when maxWidth is positive and smaller.
 * Rotation is not supported (the callers never ask for it).
 */
public class StarBitmap {

	private final Bitmap bitmap;

	private final int maxWidth;

	public StarBitmap(BitmapView view, boolean rotate, int maxWidth) {
		this.bitmap = view.getBitmap();
		this.maxWidth = maxWidth;
	}

	public byte[] getImageEscPosDataForPrinting() {
		int srcW = bitmap.getWidth();
		int srcH = bitmap.getHeight();
		int w = srcW;
		int h = srcH;
		if (maxWidth > 0 && srcW > maxWidth) {
			w = maxWidth;
			h = Math.max(1, srcH * maxWidth / srcW);
		}
		int rowBytes = (w + 7) / 8;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(new byte[] { 0x1d, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
				(byte) h, (byte) (h >> 8) }, 0, 8);
		for (int y = 0; y < h; y++) {
			for (int xb = 0; xb < rowBytes; xb++) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = xb * 8 + bit;
					if (x < w) {
						int c = bitmap.getPixel(x * srcW / w, y * srcH / h);
						int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
						if (Color.alpha(c) >= 128 && grey < 128) {
							b |= 0x80 >> bit;
						}
					}
				}
				os.write(b);
			}
		}
		return os.toByteArray();
	}
}
