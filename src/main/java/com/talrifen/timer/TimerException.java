package com.talrifen.timer;

/**
 * A timer that could not be started or stopped.
 */
public class TimerException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimerException(Throwable cause) {
		super(cause);
	}
}
