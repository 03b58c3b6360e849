package com.talrifen.plugin;

/**
 * A plugin or plugin view that could not be created or run.
 */
public class TalrifenPluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenPluginException(Throwable cause) {
		super(cause);
	}
}
