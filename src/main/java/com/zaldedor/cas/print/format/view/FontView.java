package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

/**
 * Each attribute is nullable; null means the view does not specify it, which the isXChanged
 * methods report.
 */
public class FontView extends PrintView {

	/** Text font value. */
	public static final int FONT_SMALL = 11;
	/**
	 * Must stay within the 11 to 13 range the constructor checks.
	 */
	public static final int FONT_MEDIUM = 12;
	public static final int FONT_BIG = 13;

	/** Font value. */
	private Integer mFont = null;

	/** Bold flag. */
	private Boolean mBold = null;

	/** Underline flag. */
	private Boolean mUnderline = null;

	/** Text feature with black background and white text. */
	private Boolean mWhiteblack = null;

	public FontView(Integer font, Boolean bold, Boolean underline, Boolean whiteblack) {
		super();
		// A null font is allowed; otherwise only 11 to 13, FONT_SMALL through FONT_BIG, pass.
		if (font != null && (font < 11 || font > 13))
			throw new IllegalArgumentException("Wrong Font size value");
		mFont = font;
		mBold = bold;
		mUnderline = underline;
		mWhiteblack = whiteblack;
	}

	/**
	 * Gets the font value.
	 *
	 * @return the font value
	 */
	public Integer getFontSize() {
		return mFont;
	}

	/**
	 * Gets a value indicating if view should be bold or not.
	 *
	 * @return true, if is bold
	 */
	public Boolean isBold() {
		return mBold;
	}

	/**
	 * Gets a value indicating if view should be underlined or not.
	 *
	 * @return true, if is underlined
	 */
	public Boolean isUnderlined() {
		return mUnderline;
	}

	public Boolean isWhiteblack() {
		return mWhiteblack;
	}

	/**
	 * Simple method to know if font size is specified in the view.
	 *
	 * @return true, if font size specified in the view.
	 */
	public boolean isFontSizeChanged() {
		return mFont != null;
	}

	/**
	 * Simple method to know if bold is specified in the view.
	 *
	 * @return true, if bold specified in the view.
	 */
	public boolean isBoldChanged() {
		return mBold != null;
	}

	/**
	 * Simple method to know if underline is specified in the view.
	 *
	 * @return true, if underline specified in the view.
	 */
	public boolean isUnderlineChanged() {
		return mUnderline != null;
	}

	public boolean isWhiteblackChanged() {
		return mWhiteblack != null;
	}
}
