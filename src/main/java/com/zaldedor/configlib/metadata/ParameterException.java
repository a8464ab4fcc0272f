/*
 * A checked exception, so every caller of a throwing lookup or access must catch or declare it;
 * the second constructor also keeps the underlying cause.
 */
package com.zaldedor.configlib.metadata;

/**
 * Thrown for a parameter that the xml metadata does not hold, for an access
 * that the parameter's access levels do not allow and for wrong xml metadata.
 */
public class ParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterException(String message) {
		super(message);
	}

	public ParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
