package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.MissingImplementationException;
import com.zaldedor.cas.print.format.PrintView;

import java.io.UnsupportedEncodingException;

public class RightTextView extends PrintView {

	private String text;
	private char fillChar;
	
	public RightTextView(char fill, String text) {
		this.text = text;
		this.fillChar = fill;
	}
	
	/**
	 * Left-pads the text with fillChar up to maxCharLine. When the text is longer, the target
	 * grows by fontWidth until the text fits. For example, max 32, fontWidth 32 and length 40 give
	 * 24 fill characters.
	 */
	public String getText(int maxCharLine, int fontWidth, String charsetEncoding) {
		
		String out = null;
		try {
			// The UTF-8 bytes are re-read in charsetEncoding, so the length counts characters as
			// that charset decodes them.
			byte[] b = text.getBytes("UTF-8");
			out = new String(b, charsetEncoding);
		} catch (UnsupportedEncodingException e) {
			SLog.e(e);
			throw new MissingImplementationException("Wrong charser", e);
		}
		int c, c2 = 0; 
		do {
		 	c = maxCharLine + (fontWidth*c2) - out.length();
		 	c2++;
		} while(c < 0);
		StringBuilder stringBuilder = new StringBuilder();
		for(int i = 0; i < c; i++) {
			stringBuilder.append(fillChar);
		}
		stringBuilder.append(out);

		return stringBuilder.toString();
	}
}
