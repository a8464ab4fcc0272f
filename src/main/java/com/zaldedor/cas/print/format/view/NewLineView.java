/*
 * Has no data; only its type marks its place among the formatter's views.
 */
package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class NewLineView extends PrintView {

	public NewLineView() {
		super();
	}

}
