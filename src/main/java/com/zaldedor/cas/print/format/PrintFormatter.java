/*
 * Holds an ordered list of print views and wraps plain strings as TextView. Each formatter starts
 * with a left-align view and a small, plain font view.
 */
package com.zaldedor.cas.print.format;

import com.zaldedor.cas.print.format.view.AlignView;
import com.zaldedor.cas.print.format.view.FontView;
import com.zaldedor.cas.print.format.view.TextView;

import java.util.LinkedList;
import java.util.List;

public class PrintFormatter {

	/** Linked list of print-views belonging to this formatter. */
	private LinkedList<PrintView> mList;

	public PrintFormatter() {
		mList = new LinkedList<>();

		// These two views come first, so the list starts from a known alignment and font before
		// any caller content.
		add(new AlignView(AlignView.ALIGN_LEFT)); // SET INIT WORK STATE OF PRINTER
		add(new FontView(FontView.FONT_SMALL, false, false, false));
	}

	/**
	 * Elements are appended in argument order. A null or any other type throws, and elements added
	 * earlier in the same call remain in the list.
	 */
	public void add(Object... list) {
		for (Object l : list) {
			if (l instanceof PrintView) {
				mList.add((PrintView) l);
			} else if (l instanceof String) {
				mList.add(new TextView((String) l));
			} else {
				throw new IllegalArgumentException("PrintFormatter accept only Strings and PrintViews");
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it change this formatter.
	 */
	public List<PrintView> getViews() {
		return mList;
	}
}
