package com.talrifen;

/**
 * A failure while checking, downloading or installing the application's update resources.
 */
public class TalrifenUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenUpdateException(Throwable cause) {
		super(cause);
	}
}
