package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

/**
 * Class that represents tabular.
 */
public class TabView extends PrintView {

	/**
	 * Carries no data; its type alone marks a tab.
	 */
	public TabView() {
		super();
	}
}
