/*
 * Turns text into a QR code bitmap and reads such codes back. The list and map constructors first
 * serialize their data, either joined with '|' or as JSON. They encrypt it with a password and put
 * a "smopa:<name>=" prefix in front. setContent then picks an error-correction level and renders
 * the matrix through BitmapView. The static readers check and strip the same prefix, decrypt, and
 * rebuild the list or map. getQRCodePassword supplies the password from the license.
 */
package com.zaldedor.cas.print.format.view;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.EncryptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeView extends BitmapView {

	public QRCodeView(String name, String password, List<String> arr) {
		super(0);
		try {
			// Each item is followed by '|', including the last, so ["a","b"] becomes a|b| before
			// encryption.
			StringBuilder str = new StringBuilder();
			for (String s : arr) {
				str.append(s).append('|');
			}
			String content = str.toString();
			// The prefix stays unencrypted, so readers can check the code's type by name before
			// decrypting.
			String withPrefix = "smopa:" + name + "=";
			SLog.i("Prefixed length: " + withPrefix.length());
			content = withPrefix + EncryptionManager.encrypQRCode(content, password);
			setContent(content);
		} catch (Throwable e) {
			SLog.e(e);
			throw new IllegalArgumentException("Cannot build QR code content", e);
		}
	}

	public QRCodeView(String name, String password, HashMap<String, String> map) {
		super(0);
		try {
			// The map is serialized as JSON text, which readQRCodeMap parses back after
			// decryption.
			JSONObject jsonOb = new JSONObject(map);
			String content = jsonOb.toString();
			String withPrefix = "smopa:" + name + "=";
			SLog.i("Prefixed length: " + withPrefix.length());
			content = withPrefix + EncryptionManager.encrypQRCode(content, password);
			setContent(content);
		} catch (Throwable e) {
			SLog.e(e);
			throw new IllegalArgumentException("Cannot build QR code content", e);
		}
	}

	/**
	 * Encodes the given text as it is, with no prefix and no encryption.
	 */
	public QRCodeView(String qrCode) {
		super(0);
		setContent(qrCode);
	}

	/**
	 * The 385-square target and zero margin go to the writer, with the level from
	 * autoChooseErrorCorrection. A WriterException is only logged, and no bitmap is set.
	 */
	private void setContent(String content) {
		try {
			int w = 385, h = 385;
			QRCodeWriter writer = new QRCodeWriter();
			Map<EncodeHintType, Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET , "ISO-8859-2");
			hints.put(EncodeHintType.MARGIN , 0);
			ErrorCorrectionLevel e = autoChooseErrorCorrection(content, hints);
			hints.put(EncodeHintType.ERROR_CORRECTION , e);
			SLog.i("Printing QRCode with error correction level " + e);
			BitMatrix matrix = writer.encode(content,BarcodeFormat.QR_CODE, w, h, hints);
			setBitmap(matrix);
		} catch (WriterException exc) {
			SLog.e(exc);
		}
	}

	/**
	 * Encodes at L, M, Q and H in turn. It stops at the first level whose symbol is wider than the
	 * one before and returns the level before it, or H if none grows. For widths L 25, M 25, Q 29
	 * it returns M, so correction rises only while the symbol size stays the same.
	 */
	private ErrorCorrectionLevel autoChooseErrorCorrection(String content, Map<EncodeHintType, Object> hints) throws WriterException {

		QRCode qr1 = Encoder.encode(content, ErrorCorrectionLevel.L, hints);

		int l = qr1.getMatrix().getWidth();

		QRCode qr2 = Encoder.encode(content, ErrorCorrectionLevel.M, hints);
		int m = qr2.getMatrix().getWidth();
		if (m > l) return ErrorCorrectionLevel.L;

		QRCode qr3 = Encoder.encode(content, ErrorCorrectionLevel.Q, hints);
		int q = qr3.getMatrix().getWidth();
		if (q > m) return ErrorCorrectionLevel.M;

		QRCode qr4 = Encoder.encode(content, ErrorCorrectionLevel.H, hints);
		int h = qr4.getMatrix().getWidth();

		if (h > q) return ErrorCorrectionLevel.Q;

		return ErrorCorrectionLevel.H;
	}


	/**
	 * Reverses the list constructor: it checks and strips the prefix, decrypts with the password,
	 * and splits on '|'. A null argument or a prefix mismatch throws TechnicalException.
	 */
	public static List<String> readQRCodeValues(String name, String password, String qrCode) throws TechnicalException {
		if (qrCode != null && password != null && name != null) {
			String mavPrefix = "smopa:" + name + "=";
			SLog.e("Prefixed length: " + mavPrefix.length());
			if (!qrCode.startsWith(mavPrefix)) {
				throw new TechnicalException("QRCode is not type of '" + name + "'");
			}
			qrCode = qrCode.substring(mavPrefix.length());
			SLog.e("Content raw: " + qrCode);
			qrCode = EncryptionManager.decryptQRCode(qrCode, password);
			ArrayList<String> ret = new ArrayList<>();
			// String.split drops trailing empty strings, so the '|' after the last item adds no
			// empty entry. a||b| gives a, empty, b, but empty items at the end are lost.
			String[] data = qrCode.split("\\|");
			for (String d : data) {
				ret.add(d);
			}
			return ret;
		}
		throw new TechnicalException("Arguments cannot be null");
	}

	public static HashMap<String, String> readQRCodeMap(String name, String password, String qrCode) throws TechnicalException {
		if (qrCode != null && password != null && name != null) {
			String mavPrefix = "smopa:" + name + "=";
			SLog.e("Prefixed length: " + mavPrefix.length());
			if (!qrCode.startsWith(mavPrefix)) {
				throw new TechnicalException("QRCode is not type of '" + name + "'");
			}
			qrCode = qrCode.substring(mavPrefix.length());
			SLog.e("Content raw: " + qrCode);
			qrCode = EncryptionManager.decryptQRCode(qrCode, password);
			try {
				JSONObject jsonObject = new JSONObject(qrCode);
				HashMap<String, String> ret = new HashMap<>();
				Iterator<String> keysI = jsonObject.keys();
				while (keysI.hasNext()) {
					String key = keysI.next();
					// getString gives the text null both for JSON null and for the string "null",
					// and both become a Java null.
					if (!jsonObject.getString(key).equals("null")) {
						ret.put(key, jsonObject.getString(key));
					} else {
						ret.put(key, null);
					}
				}
				return ret;
			} catch (JSONException e) {
				throw new TechnicalException("Cannot parse JSON");
			}
		}
		throw new TechnicalException("Arguments cannot be null");
	}

	/**
	 * Reads the QRPWD property from the license. If the lookup fails or the result is empty, it
	 * falls back to a fixed built-in value.
	 */
	public static String getQRCodePassword() {
		String ret = null;
		try {
			ret = LicenseUtils.getPropertyFromLicense(CASConf.getAppContext(), "QRPWD");
		} catch (TechnicalException e) {
			SLog.e(e);
		}
		if (TextUtils.isEmpty(ret)) {
			ret = "dGVzdHRlc3R0ZXN0dGVzdA";
		}
		return ret;
	}
}
