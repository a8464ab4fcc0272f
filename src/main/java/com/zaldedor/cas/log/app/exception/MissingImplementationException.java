/*
 * Unchecked, unlike the SmopaException family, so it can be thrown without being declared. Each
 * constructor passes its message and cause straight to RuntimeException.
 */
package com.zaldedor.cas.log.app.exception;

public class MissingImplementationException extends RuntimeException {
	private static final long serialVersionUID = -8743942047708596606L;

	public MissingImplementationException(Throwable e) {
		super(e);
	}

	public MissingImplementationException(String s) {
		super(s);
	}

	public MissingImplementationException(String s, Throwable t) {
		super(s, t);
	}

	public MissingImplementationException() {
		super();
	}
}
