/*
 * Empty abstract base for the views a PrintFormatter holds; it has no state.
 */
package com.zaldedor.cas.print.format;

public abstract class PrintView {

	public PrintView() {
	}

}
