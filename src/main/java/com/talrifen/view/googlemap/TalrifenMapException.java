package com.talrifen.view.googlemap;

/**
 * A map or geocoding failure with its error code (1503, 1504), which its catchers report to the
 * script as the map's onerror event.
 */
public class TalrifenMapException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public TalrifenMapException(String message, int code) {
		super(message);
		this.code = code;
	}

	public TalrifenMapException(Exception cause, int code) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
