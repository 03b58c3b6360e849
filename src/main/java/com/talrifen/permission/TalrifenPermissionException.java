package com.talrifen.permission;

import android.content.Context;

/**
 * A refused permission, or a failure while running the method that needed it.
 */
public class TalrifenPermissionException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenPermissionException(Throwable cause) {
		super(cause);
	}

	public TalrifenPermissionException(Context context, String message) {
		super(message);
	}
}
