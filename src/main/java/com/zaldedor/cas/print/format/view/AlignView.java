package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class AlignView extends PrintView {

	/** CENTER ALIGN. */
	public static final int ALIGN_CENTER = 1;
	/** LEFT ALIGN. */
	public static final int ALIGN_LEFT = 2;
	/** RIGHT ALIGN. */
	public static final int ALIGN_RIGHT = 3;

	/** Align type of the view. */
	private int mAlign = ALIGN_LEFT;

	/**
	 * Instantiates a new align view.
	 *
	 * @param align
	 *          the align
	 */
	public AlignView(int align) {
		super();
		// Only 1 to 3 pass, the values of ALIGN_CENTER, ALIGN_LEFT and ALIGN_RIGHT; renumbering
		// those constants means changing this check.
		if (align < 1 || align > 3)
			throw new IllegalArgumentException("Wrong Align value");
		mAlign = align;
	}

	/**
	 * Gets the align value.
	 *
	 * @return the align value
	 */
	public int getAlign() {
		return mAlign;
	}

}
