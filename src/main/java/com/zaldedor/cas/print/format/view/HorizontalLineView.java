package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

/**
 * Class that represents horizontal line to draw.
 */
public class HorizontalLineView extends PrintView {

	/**
	 * Carries no data; its type alone marks a horizontal line.
	 */
	public HorizontalLineView() {
		super();
	}
}
