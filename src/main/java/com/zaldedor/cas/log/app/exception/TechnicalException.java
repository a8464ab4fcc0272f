package com.zaldedor.cas.log.app.exception;

/**
 * This class is used for indicating a technical exception
 */
public class TechnicalException extends SmopaException {
	/**
	 * Offers all four SmopaException constructor forms, so a message and a cause can be passed
	 * together.
	 */
	private static final long serialVersionUID = -8246694952362717237L;

	public TechnicalException(String msg) {
		super(msg);
	}

	public TechnicalException(Throwable e) {
		super(e);
	}

	public TechnicalException() {
		super();
	}

	public TechnicalException(String msg, Throwable e) {
		super(msg, e);
	}

}
