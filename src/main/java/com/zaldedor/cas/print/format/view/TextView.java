/*
 * Wraps one text string for printing; PrintFormatter.add creates one for each String argument.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class TextView extends PrintView {

	private String mText = "";

	public TextView(String text) {
		super();
		mText = text;
	}

	public String getText() {
		return mText;
	}

}
