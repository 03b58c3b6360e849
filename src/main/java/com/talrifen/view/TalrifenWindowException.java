package com.talrifen.view;

/**
 * A native window that could not be created, placed or resized.
 */
public class TalrifenWindowException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenWindowException(String message) {
		super(message);
	}

	public TalrifenWindowException(Throwable cause) {
		super(cause);
	}
}
