package com.zaldedor.cas.print.format.view;

import com.zaldedor.cas.print.format.PrintView;

public class BarcodePDF417View extends PrintView {

	private String content;

	public BarcodePDF417View(String content) {
		super();
		// Only null is rejected; an empty string is accepted as content.
		if (content == null)
			throw new IllegalArgumentException("Barcode content cannot be null");

		this.content = content;
	}

	public String getContent() {
		return content;
	}

}
