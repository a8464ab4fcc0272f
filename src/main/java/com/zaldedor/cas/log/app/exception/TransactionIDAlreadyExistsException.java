/*
 * Checked SmopaException subtype. No constructor takes both a message and a cause, so only one of
 * them can be passed.
 */
package com.zaldedor.cas.log.app.exception;

public class TransactionIDAlreadyExistsException extends SmopaException {
	private static final long serialVersionUID = 3368208664941107165L;

	public TransactionIDAlreadyExistsException() {
		super();
	}

	public TransactionIDAlreadyExistsException(Throwable t) {
		super(t);
	}

	public TransactionIDAlreadyExistsException(String s) {
		super(s);
	}
}
