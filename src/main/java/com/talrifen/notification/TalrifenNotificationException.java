package com.talrifen.notification;

/**
 * A push registration or push message failure.
 */
public class TalrifenNotificationException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenNotificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public TalrifenNotificationException(Throwable cause) {
		super(cause);
	}
}
