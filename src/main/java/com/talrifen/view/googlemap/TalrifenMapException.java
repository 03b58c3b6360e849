package com.talrifen.view.googlemap;

/**
 * A map or geocoding failure with its error code (1503, 1504). Raising one reports it to the
 * script as the map's onerror event; the catchers only print it.
 */
public class TalrifenMapException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenMapException(String message, int code) {
		super(message);
		report(code);
	}

	public TalrifenMapException(Exception cause, int code) {
		super(cause);
		report(code);
	}

	private static void report(int code) {
		if (TalrifenMapEvent.getInstance() != null) {
			TalrifenMapEvent.getInstance().onerror(code);
		}
	}
}
