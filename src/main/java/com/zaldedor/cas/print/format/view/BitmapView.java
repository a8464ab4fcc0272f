/*
 * Print view holding a bitmap and a density type. The bitmap is given directly, set by a subclass
 * from a generated code matrix, or loaded lazily from an app resource ID.
 */
package com.zaldedor.cas.print.format.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.print.format.PrintView;

public class BitmapView extends PrintView {

	public static final int DENSITY_NORMAL = 1;
	public static final int DENSITY_LOW = 2;

	private Bitmap bitmap = null;
	private int density = DENSITY_NORMAL;

	private int resID;

	/**
	 * Only stores the ID; no bitmap is loaded until getBitmap is first called.
	 */
	public BitmapView(int resId) {
		super();
		resID = resId;
	}
	public BitmapView(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
		density = DENSITY_NORMAL;
	}

	public BitmapView(Bitmap bitmap, int density) {
		super();
		this.bitmap = bitmap;
		this.density = density;
	}

	/**
	 * Package-private so that subclasses generating codes can install their bitmap after calling
	 * super.
	 */
	void setBitmap(Bitmap bitmap, int density) {
		this.bitmap = bitmap;
		this.density = density;
	}

	/**
	 * For the generated codes (QRCodeView, BarcodePDF417View): each set module becomes a black
	 * pixel and every other pixel becomes white.
	 */
	void setBitmap(BitMatrix matrix) {
		// The bitmap is exactly the matrix size, one pixel per module, so any scaling must already
		// be in the matrix.
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < matrix.getWidth(); i++) {
			for (int j = 0; j < matrix.getHeight(); j++) {
				bitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
			}
		}
		setBitmap(bitmap, DENSITY_NORMAL);
	}

	public int getDensityType() {
		return density;
	}

	/**
	 * Returns the stored bitmap. On the first call with none stored, it decodes the resource ID
	 * through the application context and caches the result, so later calls skip decoding.
	 */
	public Bitmap getBitmap() {
		if(bitmap != null) {
			return bitmap;
		}
		bitmap = BitmapFactory.decodeResource(CASConf.getAppContext().getResources(), resID);
		return bitmap;
	}
}
