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
	 * grows by lineWidth until the text fits. For example, max 32, lineWidth 32 and length 40 give
	 * 24 fill characters.
	 */
	public String getText(int maxCharLine, int lineWidth, String charsetEncoding) {
		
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
		int fillCount, extraLines = 0; 
		do {
		 	fillCount = maxCharLine + (lineWidth*extraLines) - out.length();
		 	extraLines++;
		} while(fillCount < 0);
		StringBuilder stringBuilder = new StringBuilder();
		for(int i = 0; i < fillCount; i++) {
			stringBuilder.append(fillChar);
		}
		stringBuilder.append(out);

		return stringBuilder.toString();
	}
}
